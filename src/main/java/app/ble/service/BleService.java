/*
 * Scans for BLE advertisements that carry a fixed 128-bit service UUID together with a 7-byte
 * manufacturer record, connects to one accepted device, and exchanges framed, chunked messages
 * through a write characteristic and a notify characteristic. onLeScan filters each advertisement
 * with parseAdvertisement, a ten-second repeat-ID window and an address list, then stops scanning
 * and connects through a GattCallback. sendData prepares the payload (plain, key-exchange, or
 * AES-CBC encrypted with the ECDH-derived secret) and writeChunk sends it frame by frame, while
 * onResponse handles EOT, NAK resend requests and the ACK that runs the pending callback. The
 * state field, changed through setState, decides which of these steps act, and finishOrDisconnect
 * ends a session either by stopping the service or by disconnecting.
 */
package app.ble.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.IBinder;

import app.util.Bytes;

import app.alv2.ble.data.BleStats;
import vendor.lock.sdk.db.DbHelper;
import app.alv2.ble.data.KeyEntry;
import app.ble.data.LogEntry;

import com.uecc.UEccUtility;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class BleService extends Service implements BluetoothAdapter.LeScanCallback {
    /**
     * Filled by parseAdvertisement from the manufacturer record; address is left unset there and
     * is filled in by onLeScan from the scanning device.
     */
    public static class ScanResult {
        public long room;
        public byte rssiOffset;
        public int roomType;
        public String address;
    }

    public static final String TAG = BleService.class.getSimpleName();

    public static final UUID SERVICE_UUID = UUID.fromString("36B40000-42AB-4add-B2DC-E178C20D7DEB");
    public static final UUID WRITE_CHAR_UUID = UUID.fromString("36B40100-42AB-4add-B2DC-E178C20D7DEB");
    public static final UUID NOTIFY_CHAR_UUID = UUID.fromString("36B40200-42AB-4add-B2DC-E178C20D7DEB");
    public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Static, so shared by every instance of the service; onLeScan ignores a result whose room
     * equals lastScanId within 10 seconds of lastScanTime.
     */
    public static long lastScanId = -1;
    public static Date lastScanTime = new Date(0);

    public enum ConnectionState {
        DISC, SCAN, WAIT_CONNECT, INIT_GATT, WAIT_UPDATE_CCCD, IDLE, TX, RX, RX_END, TX_END, WAIT_TX, WAIT_STOP, WAIT_DISC
    }

    public BleStats stats;
    public String[] filterAddresses;

    /**
     * Chooses the write type only in writeCommand; writeChunk always writes without response.
     */
    public boolean writeWithResponse;
    /**
     * sendData transmits at once only when more than 80 ms have passed since this time, otherwise
     * it parks in WAIT_TX.
     */
    public Date lastSendTime;

    public BluetoothAdapter bluetoothAdapter;
    public BluetoothManager bluetoothManager;
    public BluetoothGatt gatt;

    public BluetoothGattCharacteristic writeCharacteristic;
    public BluetoothGattCharacteristic notifyCharacteristic;
    public BluetoothGattDescriptor cccdDescriptor;

    public ConnectionState state;
    public ScanResult scanResult;

    public Date lastActivity;
    public ArrayList<LogEntry> logEntries;

    public byte[] payload;
    public int pendingCount;
    /**
     * Run once, on the ACK in TX_END; it is cleared before it runs, so a callback that calls
     * sendData can store a new one.
     */
    public Runnable pendingCallback;

    public byte payloadType;
    public int sequence;
    public int packetCount;
    public int timeout;
    public Timer timer;
    public int retryCount;
    public int errorCount;

    /**
     * privateKey is created by startKeyExchange and consumed by handleKeyResponse; sharedSecret is
     * the first 16 bytes of the ECDH secret and serves as the AES-128 key; keyExchanged gates
     * type-3 sends.
     */
    public byte[] privateKey;
    public byte[] sharedSecret;
    public boolean keyExchanged;
    /**
     * Created once in onCreate and re-initialised on every aesCrypt call, so each call uses its
     * own key and IV.
     */
    public Cipher cipher;

    public UEccUtility eccUtility = new UEccUtility();
    public final SecureRandom random = new SecureRandom();

    public int rxIndex;
    public int recvLength;
    public byte[] recvBuffer;
    public boolean writing;
    public int mode;
    public byte command;
    public KeyEntry keyEntry;
    /**
     * Inserts or updates keyEntry, then ends the session with finishOrDisconnect whether or not
     * there was an entry to save.
     */
    public Runnable saveTask = new Runnable() {
        @Override
        public void run() {
            if (keyEntry != null) {
                // The helper is closed in the finally block, so the database is released even when
                // the lookup, update or insert throws.
                DbHelper dbHelper = new DbHelper(BleService.this);
                try {
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    // Looking up by address first keeps a single row per address: an existing row
                    // is updated, otherwise a new one is inserted.
                    if (KeyEntry.find(db, keyEntry.address) != null) {
                        keyEntry.update(db);
                    } else {
                        keyEntry.insert(db);
                    }
                    log("SAVE:" + keyEntry.address + ":" + Bytes.toHex(keyEntry.key));
                } finally {
                    dbHelper.close();
                }
            }

            finishOrDisconnect();
        }
    };

    /**
     * Setting the current state again is a no-op, so only real transitions are logged.
     */
    public void setState(ConnectionState newState) {
        if (this.state != newState) {
            log("STATUS:" + this.state + "→" + newState);
            this.state = newState;
        }
    }

    /**
     * Calls the hidden refresh method of BluetoothGatt through reflection; a missing method or any
     * exception yields false.
     */
    public final boolean refreshGattCache(BluetoothGatt gatt) {
        try {
            Method refresh = gatt.getClass().getMethod("refresh");
            if (refresh != null) {
                boolean res = (Boolean) refresh.invoke(gatt);
                log("refresh GATT DB:" + res);
                return res;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * The state moves to WAIT_UPDATE_CCCD before writeDescriptor, so the descriptor-write callback
     * already sees it; enabling locally and writing the CCCD are both needed for notifications to
     * arrive.
     */
    public void enableNotify() {
        log("updateCccd");
        gatt.setCharacteristicNotification(notifyCharacteristic, true);
        setState(ConnectionState.WAIT_UPDATE_CCCD);
        cccdDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(cccdDescriptor);
    }

    /**
     * Frames are big-endian: command 0x15 with data {0x05} gives 00 00 00 03 00 15 05, since the
     * length field counts the 2 command bytes plus 1 data byte.
     */
    public void writeCommand(short command, byte[] data) {
        int length = data != null ? data.length : 0;
        // Frame: 0x00 0x00, Length:2 Byte (command + data), Command:2 Byte, Data
        ByteBuffer buffer = ByteBuffer.allocate(6 + length);
        buffer.put((byte) 0);
        buffer.put((byte) 0);
        buffer.putShort((short) (length + 2));
        buffer.putShort(command);
        if (data != null) {
            buffer.put(data);
        }
        writeCharacteristic.setValue(buffer.array());
        if (writeWithResponse) {
            log("writeRes(CMD):" + Bytes.toHex(buffer.array()));
            writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        } else {
            log("write(CMD):" + Bytes.toHex(buffer.array()));
            writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        }
        gatt.writeCharacteristic(writeCharacteristic);
    }

    /**
     * The first two bytes are read as a code: 5 is EOT, 6 is ACK and 0x15 is NAK. EOT, an
     * out-of-range resend index, or a NAK of another kind all end in finishOrDisconnect; ACKs and
     * in-range resend requests return before reaching it.
     */
    public void onResponse(byte[] buffer) {
        if ((short) Bytes.readUnsigned(buffer, 0, 2) == 5) {
            log("EOT");
            stats.eotCount++;
        } else {
            switch (state) {
                // While chunks are still going out, anything but a NAK is ignored.
                case TX:
                    if ((short) Bytes.readUnsigned(buffer, 0, 2) != 0x15) {
                        return;
                    }
                    stats.nakCount++;
                    log("recv nak");
                    // A NAK with byte 2 equal to 2 asks for a resend from the frame index held in
                    // byte 3.
                    if (buffer[2] == 2) { // Sequence
                        // Highest valid frame index: frame 0 holds 16 bytes and each later frame
                        // up to 19, so a 54-byte payload gives (54 - 16 + 18) / 19 = 2.
                        int maxSeq = payload.length <= 16 ? 0 : (payload.length - 16 + 18) / 19;
                        if (maxSeq >= buffer[3]) {
                            // In TX this only rewinds sequence; the next writeChunk call resends
                            // from that frame.
                            sequence = buffer[3];
                            log("sendSequence->:" + sequence);
                            return;
                        }
                        // The requested index is beyond the last frame: a 0x15 command carrying
                        // 0x05 is written, and the break then leads to finishOrDisconnect.
                        writeCommand((short) 0x15, new byte[]{0x05});
                    }
                    break;

                // After the last chunk, an ACK completes the send and a valid resend request
                // restarts chunking at once from the requested frame.
                case TX_END:
                    if ((short) Bytes.readUnsigned(buffer, 0, 2) == 6) { // ACK
                        lastActivity = new Date();
                        setState(ConnectionState.IDLE);
                        if (pendingCallback != null) {
                            Runnable callback = pendingCallback;
                            pendingCallback = null;
                            callback.run();
                        }
                        return;
                    }
                    if ((short) Bytes.readUnsigned(buffer, 0, 2) != 0x15) {
                        return;
                    }
                    stats.nakCount++;
                    log("recv nak");
                    if (buffer[2] == 2) { // Sequence
                        int maxSeq = payload.length <= 16 ? 0 : (payload.length - 16 + 18) / 19;
                        if (maxSeq >= buffer[3]) {
                            sequence = buffer[3];
                            log("sendSequence->:" + sequence);
                            lastActivity = new Date();
                            setState(ConnectionState.TX);
                            writeChunk();
                            return;
                        }
                        writeCommand((short) 0x15, new byte[]{0x05});
                    }
                    break;

                // Responses that arrive in any other state are dropped without ending the session.
                default:
                    return;
            }
        }
        finishOrDisconnect();
    }

    /**
     * Works only in IDLE; in any other state the data is dropped and completion is never stored.
     * Type 1 starts a key exchange and clears keyExchanged, type 3 is encrypted and needs a
     * finished exchange, and any other type is sent as type 2.
     */
    public void sendData(byte[] data, byte type, int timeout, Runnable completion) {
        log(String.format("送信:%s:", Bytes.toHex(data)));
        if (state != ConnectionState.IDLE) {
            return;
        }
        if (type == 1) {
            payloadType = 1;
            payload = data;
            keyExchanged = false;
        } else if (type == 3) {
            if (!keyExchanged) {
                log("暗号未交換");
                finishOrDisconnect();
                return;
            }
            payloadType = 3;
            // AES-128CBC IV:16 Bytes
            byte[] iv = new byte[16];
            random.nextBytes(iv);
            byte[] encrypted = aesCrypt(true, sharedSecret, iv, data);
            byte[] encryptedData = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, encryptedData, 0, iv.length);
            System.arraycopy(encrypted, 0, encryptedData, iv.length, encrypted.length);
            payload = encryptedData;
        } else {
            payloadType = 2;
            payload = data;
        }
        // Resetting sequence makes the next writeChunk send the header frame 0.
        packetCount = 0;
        sequence = 0;
        this.timeout = timeout;
        pendingCallback = completion;

        Date now = new Date();
        long sendDiff = now.getTime() - lastSendTime.getTime();
        lastActivity = now;
        // With a gap of 80 ms or less, the send waits in WAIT_TX instead of writing.
        if (80 < sendDiff) { // メッセージ送信間隔
            setState(ConnectionState.TX);
            writeChunk();
        } else {
            setState(ConnectionState.WAIT_TX);
        }
    }

    /**
     * jniMakeKey fills a 40-byte public key and a 20-byte private key and returns 0 on failure.
     * The request is one command byte 0x01 plus the public key, sent as type 1 with timeout 200
     * and no completion; true means only that sendData was called, which drops the request unless
     * IDLE.
     */
    public boolean startKeyExchange() {
        byte[] publicKey = new byte[40];
        privateKey = new byte[20];
        keyExchanged = false;
        if (UEccUtility.jniMakeKey(publicKey, privateKey) == 0) {
            log("make key NG");
            return false;
        }
        // SIZEOF(COMMAND) + SIZEOF(ECKEY):1+40
        ByteBuffer data = ByteBuffer.allocate(41);
        data.put((byte) 1);
        data.put(publicKey);
        log("送信:鍵交換要求");
        sendData(data.array(), (byte) 1, 200, null);
        return true;
    }

    public boolean handleKeyResponse(byte[] buffer, int count) {
        log("受信:鍵交換応答");
        // The response needs at least 41 bytes: one command byte, then the 40-byte peer public
        // key.
        if (41 <= count) {
            byte[] peerKey = new byte[40];
            byte[] secret = new byte[20];
            ByteBuffer data = ByteBuffer.wrap(buffer, 0, 41);
            data.get(); // command
            data.get(peerKey);
            // A nonzero return from jniSharedSecret means the 20-byte secret was produced; only
            // its first 16 bytes are kept.
            if (UEccUtility.jniSharedSecret(peerKey, privateKey, secret) != 0) {
                log("ecdh secret:ok");
                sharedSecret = new byte[16];
                System.arraycopy(secret, 0, sharedSecret, 0, sharedSecret.length);
                keyExchanged = true;
                return true;
            }
            log("ecdh failed!");
            keyExchanged = false;
        } else {
            log("invalid format");
        }
        return false;
    }

    /**
     * Logs the recvBuffer and recvLength fields rather than its own buffer and count parameters.
     */
    public void onRecvEnd(byte command, byte[] buffer, int count) {
        log("recv end:" + Bytes.toHex(recvBuffer, 0, recvLength));
    }

    /**
     * Sends the frame chosen by sequence and post-increments it, so repeated calls walk the
     * payload. Frame 0 is [0, type, length high, length low, up to 16 bytes]; frame n is [n, up to
     * 19 bytes]. Exceptions are printed and swallowed.
     */
    public final void writeChunk() {
        if (gatt == null) {
            return;
        }
        try {
            int seq = sequence++;
            // 開始メッセージ
            if (seq == 0) {
                int dataBytes = Math.min(16, payload.length);
                byte[] buffer = new byte[4 + dataBytes];
                buffer[0] = 0; // seq0
                buffer[1] = payloadType;
                int dataLength = payload.length;
                // The total payload length is sent as a big-endian 16-bit value; a 54-byte payload
                // gives 00 36.
                buffer[2] = (byte) (dataLength >> 8);
                buffer[3] = (byte) dataLength;
                System.arraycopy(payload, 0, buffer, 4, dataBytes);
                log("write:0:" + Bytes.toHex(buffer));
                writing = true;
                writeCharacteristic.setValue(buffer);
                writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                gatt.writeCharacteristic(writeCharacteristic);
                return;
            }
            // Frame n starts at byte 16 + 19(n-1): for a 54-byte payload, frame 1 carries bytes
            // 16–34 and frame 2 bytes 35–53.
            int payloadOffset = 16 + 19 * (seq - 1);
            int dataBytes = Math.min(19, payload.length - payloadOffset);
            byte[] buffer = new byte[1 + dataBytes];
            buffer[0] = (byte) seq;
            System.arraycopy(payload, payloadOffset, buffer, 1, dataBytes);
            log("write:" + seq + ":" + Bytes.toHex(buffer));
            writing = true;
            writeCharacteristic.setValue(buffer);
            writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            gatt.writeCharacteristic(writeCharacteristic);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Walks the advertisement as length-type-data records, where each length counts the type byte
     * plus its data. A result is returned, and a broadcast with type 1 and the RSSI is sent, only
     * when both the service UUID and the manufacturer record were found.
     */
    public ScanResult parseAdvertisement(byte[] buffer, int rssi) {
        boolean services = false;
        ScanResult scanResult = null;
        int scanRecordLength = buffer.length;
        int ptr = 0;
        while (ptr < scanRecordLength) {
            // A zero length ends the record list.
            int len = buffer[ptr++];
            if (len == 0) { // length=0は終了
                break;
            }
            // Type 0x07 with length 17 is a complete list holding a single 128-bit service UUID.
            if (buffer[ptr] == (byte) 0x07 && len == 17 && ptr + len <= scanRecordLength) { // サービスのUUID型:128ビット
                ++ptr;
                ByteBuffer uuidBuf = ByteBuffer.allocate(16);
                uuidBuf.order(ByteOrder.LITTLE_ENDIAN);
                uuidBuf.put(buffer, ptr, 16);
                // The UUID is stored little-endian, so the high half comes from bytes 8–15 and the
                // low half from bytes 0–7.
                UUID serviceId = new UUID(uuidBuf.getLong(8), uuidBuf.getLong(0));
                if (serviceId.equals(SERVICE_UUID)) {
                    services = true;
                }
                ptr += 16;
            } else if (buffer[ptr] == (byte) 0xff && len == 7 && ptr + len <= scanRecordLength) { // Manufacturer Specific Data
                ++ptr;
                scanResult = new ScanResult();
                scanResult.roomType = buffer[ptr++] & 0xff;
                // ID
                scanResult.room = Bytes.readUnsigned(buffer, ptr, 4);
                ptr += 4;
                scanResult.rssiOffset = buffer[ptr++];
            } else {
                ptr += len;
            }
        }
        if (services && scanResult != null) {
            final Intent intent = new Intent("com.zallania.miwasppservice.action_mnt_notify");
            intent.putExtra("ext_notify_type", 1);
            intent.putExtra("ext_rssi", rssi);
            sendBroadcast(intent);

            return scanResult;
        }
        return null;
    }

    @SuppressLint("TrulyRandom")
    public byte[] aesCrypt(boolean encrypt, byte[] key, byte[] iv, byte[] b) {
        try {
            SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            if (encrypt) {
                cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
            } else {
                cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            }
            return cipher.doFinal(b);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * In DISC or SCAN there is no connection to close, so the service stops itself; in every other
     * state the link is disconnected first.
     */
    public void finishOrDisconnect() {
        if (state == ConnectionState.DISC || state == ConnectionState.SCAN) {
            stopSelf();
        } else {
            disconnect();
        }
    }

    /**
     * notifyCharacteristic is nulled after notifications are disabled, so a repeated call skips
     * that step; errors from the GATT calls are ignored.
     */
    public void disconnect() {
        lastActivity = new Date();
        setState(ConnectionState.WAIT_STOP);
        if (gatt != null) {
            try {
                if (notifyCharacteristic != null) {
                    gatt.setCharacteristicNotification(notifyCharacteristic, false);
                    notifyCharacteristic = null;
                }
                gatt.disconnect();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Null when there is no GATT connection or it has no device.
     */
    public String getDeviceAddress() {
        return gatt != null && gatt.getDevice() != null ? gatt.getDevice().getAddress() : null;
    }

    public void onConnected() {
    }

    public void onServiceStop() {
    }

    public void broadcastResult(int type, int res) {
        log(String.format(Locale.US, "sendMentBroadcast type=%d res=%02x", type, res));
        final Intent intent = new Intent("com.zallania.miwasppservice.action_mnt_notify");
        intent.putExtra("ext_notify_type", type);
        intent.putExtra("ext_result", res);
        sendBroadcast(intent);
    }

    @Override
    @SuppressLint("TrulyRandom")
    public void onCreate() {
        super.onCreate();
        try {
            new Handler();
            cipher = Cipher.getInstance("AES/CBC/pkcs7padding");
            logEntries = new ArrayList<LogEntry>();
            stats = BleStats.getInstance(this);
            state = ConnectionState.DISC;
            lastActivity = new Date();
            packetCount = 0;
            lastSendTime = new Date();
            retryCount = 0;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // from android.app.Service

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Scanning stops before disconnect, so a service still scanning goes back to DISC before
        // disconnect moves it to WAIT_STOP.
        super.onDestroy();
        log("onDestroy");
        stopForeground(true);
        stopScan();
        disconnect();
        onServiceStop();
        if (timer != null) {
            try {
                timer.cancel();
            } catch (Exception ignored) {
            }
        }
    }

    // from android.bluetooth.BluetoothAdapter.LeScanCallback

    @Override
    public synchronized void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (scanRecord != null) {
            log("ADV:" + Bytes.toHex(scanRecord));
            if (state == ConnectionState.SCAN) {
                ScanResult result = parseAdvertisement(scanRecord, rssi);
                if (result == null) {
                    return;
                }
                Date now = new Date();
                // 同一IDを10秒以内に受信したら無視する
                if (now.getTime() - lastScanTime.getTime() < 10000 && lastScanId == result.room) {
                    return;
                }
                result.address = device.getAddress();
                boolean flag = false;
                // Addresses in filterAddresses are skipped, so listed devices are never connected
                // to.
                if (filterAddresses != null) {
                    for (String address : filterAddresses) {
                        if (result.address.equals(address)) {
                            flag = true;
                            log("filter cancel");
                            break;
                        }
                    }
                }
                if (flag) {
                    return;
                }
                lastActivity = new Date();
                setState(ConnectionState.WAIT_CONNECT);
                // Scanning stops before connectGatt, and with autoConnect false the connection is
                // attempted directly.
                bluetoothAdapter.stopLeScan(this);
                scanResult = result;
                device.connectGatt(this, false, new GattCallback(this));
            }
        }
    }

    /**
     * Only acts while scanning, so calling it in any other state changes nothing.
     */
    public void stopScan() {
        if (state == ConnectionState.SCAN) {
            setState(ConnectionState.DISC);
            bluetoothAdapter.stopLeScan(this);
        }
    }

    /**
     * Every message becomes a timestamped LogEntry kept in the in-memory logEntries list.
     */
    public void log(String string) {
        LogEntry log = new LogEntry(new Date(), string);
        logEntries.add(log);
    }
}
