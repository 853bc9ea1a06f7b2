/*
 * Plays a key station or door lock over Robolectric's Bluetooth shadows: the test calls
 * advertise() to feed scans, and the phone's connection to this address lands in connected(),
 * which puts Air in as the GATT callback. Air passes connection events on to the phone's callback
 * and hands each finished batch of written frames to the single radio thread. There received()
 * rebuilds messages and handle() answers through send(), which notifies the phone directly. An
 * exchange sets the session key, a load can restore a saved one, and encrypted card messages are
 * checked against key. Exceptions on the radio thread land in failure for the test to rethrow.
 */
package net.velnebex.passport.android.hotelkey;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * A stand-in for the hotel's Bluetooth hardware, on Robolectric's Bluetooth shadows: the front
 * desk's key station (room type 255), which hands a room's key to the phone, or a room's door lock
 * (room type 2), which opens for that key. It advertises the lock service with its room in the
 * manufacturer data, serves the write and notify characteristics, and answers as the lock protocol
 * does: messages framed in 20-byte frames, acknowledged, ECDH on secp160r1 (Bouncy Castle), then
 * AES-128-CBC; a door also keeps the session key a phone asks it to save. It answers on its own
 * thread, as the Bluetooth stack calls back on one of its own.
 */
public class HotelLock {
    /**
     * The advertised and served service; WRITE takes the phone's frames and NOTIFY carries the
     * lock's.
     */
    static final UUID SERVICE = UUID.fromString("36B40000-42AB-4add-B2DC-E178C20D7DEB");
    static final UUID WRITE = UUID.fromString("36B40100-42AB-4add-B2DC-E178C20D7DEB");
    static final UUID NOTIFY = UUID.fromString("36B40200-42AB-4add-B2DC-E178C20D7DEB");
    /**
     * The standard client characteristic configuration descriptor, which the phone writes to turn
     * notifications on.
     */
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final SecureRandom RANDOM = new SecureRandom();

    final String address;
    final int roomType;
    final long room;
    final BluetoothDevice device;
    /**
     * Read on each advertise(); the test flips it to choose which lock a scan can find.
     */
    volatile boolean powered = true;
    /** The key the station hands out, or the key the door opens for (220 bytes), and its 120 bytes of attributes. */
    volatile byte[] key;
    /**
     * Sent only by a station, after the key.
     */
    byte[] attr;
    /** What the lock heard from phones, in order: exchange, load, save, card, opened, refused, issued. */
    final List<String> heard = Collections.synchronizedList(new ArrayList<>());
    /**
     * Written on the radio thread; volatile so run() on the test thread sees it.
     */
    volatile Throwable failure;

    /**
     * One thread, so connection resets and frame batches are handled in the order submitted.
     */
    private final ExecutorService radio = Executors.newSingleThreadExecutor();
    /**
     * Per thread, since the write callback may come on more than one; depth counts the nested
     * write callbacks on that thread.
     */
    private final ThreadLocal<List<byte[]>> written = ThreadLocal.withInitial(ArrayList::new);
    private final ThreadLocal<int[]> depth = ThreadLocal.withInitial(() -> new int[1]);
    /**
     * Each entry is the type in a one-byte array plus the data, held until the phone sends a
     * type-0 message with code 6.
     */
    private final ArrayDeque<byte[][]> outbox = new ArrayDeque<>();
    private final KeyPair keyPair;
    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;
    private BluetoothGattCharacteristic notify;
    private boolean notifying;
    private ByteArrayOutputStream inbox;
    /**
     * The message being rebuilt: its type, its declared length and the sequence number the next
     * frame must carry.
     */
    private int inType, inLength, nextSeq;
    /**
     * session keys type-3 messages; savedKey and savedDate outlast a connection while session is
     * cleared on each.
     */
    private byte[] session, savedKey;
    private long savedDate;

    HotelLock(String address, int roomType, long room, byte[][] keyAndAttr) {
        this.address = address;
        this.roomType = roomType;
        this.room = room;
        this.key = keyAndAttr[0];
        this.attr = keyAndAttr[1];
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ((ShadowBluetoothDevice) Shadow.extract(device)).setGattConnectionInterceptor(this::connected);
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "BC");
            generator.initialize(new ECGenParameterSpec("secp160r1"));
            keyPair = generator.generateKeyPair();
            // One agreement and one encryption run now, so a missing provider or curve fails in
            // the constructor, on the test's thread, as IllegalStateException.
            agree(publicKey());
            crypt(Cipher.ENCRYPT_MODE, new byte[16], new byte[16], new byte[1]);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A room's key as the front desk issues it: type 2 and key data; the room, check-in and check-out. */
    static byte[][] issue(long room, Calendar checkin, Calendar checkout) {
        // Each call draws a new random key, so two issues for one room hold different keys.
        byte[] key = new byte[220];
        RANDOM.nextBytes(key);
        key[0] = 2;
        ByteBuffer attr = ByteBuffer.allocate(120);
        // Room, check-in, check-out and a zero byte fill 13 bytes; the other 107 stay zero.
        attr.putInt((int) room).putInt(pack(checkin)).putInt(pack(checkout)).put((byte) 0);
        return new byte[][]{key, attr.array()};
    }

    /** A lock date: years since 2000 (7 bits), month (4), day (5), hour (5), minute (6), from the top bit. */
    static int pack(Calendar c) {
        // The low 5 bits stay 0 and the month is Calendar's 0-based month plus 1; for example
        // 15:00 gives 15 << 11 = 30720, and minute 0 adds nothing.
        return (c.get(Calendar.YEAR) - 2000) << 25 | (c.get(Calendar.MONTH) + 1) << 21 | c.get(Calendar.DAY_OF_MONTH) << 16
                | c.get(Calendar.HOUR_OF_DAY) << 11 | c.get(Calendar.MINUTE) << 5;
    }

    /** One advertisement, seen by every scan running: flags, the service UUID, then type, room and RSSI offset. */
    void advertise() {
        if (!powered) {
            return;
        }
        ShadowBluetoothAdapter adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
        // 5 header bytes, 16 UUID bytes, 3, a 4-byte room and 1 fill 29 of the 62 bytes; the rest
        // stay zero.
        ByteBuffer record = ByteBuffer.allocate(62);
        record.put(new byte[]{2, 0x01, 0x06, 17, 0x07});
        ByteBuffer uuid = ByteBuffer.allocate(16).putLong(SERVICE.getMostSignificantBits()).putLong(SERVICE.getLeastSignificantBits());
        // The UUID goes out last byte first.
        for (int i = 15; i >= 0; i--) {
            record.put(uuid.get(i));
        }
        record.put(new byte[]{7, (byte) 0xFF, (byte) roomType}).putInt((int) room).put((byte) 0);
        // Iterates over a copy, so a callback that stops its scan during delivery cannot disturb
        // the loop; each callback gets RSSI -50.
        for (BluetoothAdapter.LeScanCallback callback : adapter.getLeScanCallbacks().toArray(new BluetoothAdapter.LeScanCallback[0])) {
            callback.onLeScan(device, -50, record.array());
        }
    }

    void shutdown() {
        // Drops queued answers and interrupts the one running.
        radio.shutdownNow();
    }

    private void connected(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(newGatt);
        gatt = newGatt;
        // The phone's callback is captured before Air replaces it, so Air and send() can still
        // reach it.
        phone = shadow.getGattCallback();
        shadow.setGattCallback(new Air());
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        // The reset runs on the radio thread behind any earlier work, so frames of a former
        // connection cannot mix into this one; savedKey and savedDate are kept.
        on(() -> {
            notifying = false;
            inbox = null;
            outbox.clear();
            session = null;
            shadow.notifyConnection(address);
        });
    }

    private void on(ThrowingRunnable task) {
        // Exceptions go to failure instead of vanishing inside the executor.
        radio.execute(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                failure = t;
            }
        });
    }

    /** A frame the phone wrote: frame 0 is 0, type, length (2 bytes) and data; frame n is n and data. */
    private void received(byte[] frame) throws Exception {
        if (frame[0] == 0) {
            inType = frame[1];
            // Big-endian length of the whole message, not of this frame.
            inLength = (frame[2] & 0xFF) << 8 | frame[3] & 0xFF;
            inbox = new ByteArrayOutputStream();
            inbox.write(frame, 4, frame.length - 4);
            nextSeq = 1;
        } else if (inbox != null && (frame[0] & 0xFF) == nextSeq) {
            nextSeq++;
            inbox.write(frame, 1, frame.length - 1);
        } else {
            return;
        }
        // For a 41-byte message in 20-byte frames, frame 0 brings 16 bytes and frame 1 another 19,
        // so frame 2 completes it; copyOf trims any bytes past the length.
        if (inbox.size() >= inLength) {
            byte[] data = Arrays.copyOf(inbox.toByteArray(), inLength);
            inbox = null;
            handle(inType, data);
        }
    }

    private void handle(int type, byte[] data) throws Exception {
        if (type == 0) {
            // Type-0 messages carry a two-byte big-endian code and get no reply of their own.
            int code = (data[0] & 0xFF) << 8 | data[1] & 0xFF;
            if (code == 6 && !outbox.isEmpty()) {
                byte[][] next = outbox.poll();
                send(next[0][0], next[1]);
            } else if (code != 6) {
                // Other codes are only logged: 5 as eot, the rest as nak.
                heard.add(code == 5 ? "eot" : "nak");
            }
            return;
        }
        // Each message of another type gets a type-0 code-6 message before any answer.
        send(0, new byte[]{0, 6});
        if (type == 1 && data[0] == 1) {
            heard.add("exchange");
            // Bytes 1 to 40 are the phone's x and y; the session is the first 16 bytes of the
            // secret.
            byte[] secret = agree(Arrays.copyOfRange(data, 1, 41));
            session = Arrays.copyOf(secret, 16);
            // The reply is 2 followed by the lock's own 40-byte key, 41 bytes.
            send(1, ByteBuffer.allocate(41).put((byte) 2).put(publicKey()).array());
            // A station queues the key (command 513, 2 + 220 = 222 bytes) and the attributes (514,
            // 2 + 120 = 122), each sent after the phone's next code 6.
            if (roomType == 255) {
                outbox.add(new byte[][]{{3}, encrypt(ByteBuffer.allocate(222).putShort((short) 513).put(key).array())});
                outbox.add(new byte[][]{{3}, encrypt(ByteBuffer.allocate(122).putShort((short) 514).put(attr).array())});
            }
        } else if (type == 1 && data[0] == 3) {
            heard.add("save");
            savedKey = session;
            // The four date bytes are read as unsigned.
            savedDate = ByteBuffer.wrap(data, 1, 4).getInt() & 0xFFFFFFFFL;
        } else if (type == 1 && data[0] == 4) {
            heard.add("load");
            long date = ByteBuffer.wrap(data, 1, 4).getInt() & 0xFFFFFFFFL;
            // Known only when a session was saved with exactly this date; otherwise the sum stays
            // 0 and the session is unchanged.
            boolean known = savedKey != null && date == savedDate;
            int sum = 0;
            for (byte b : known ? savedKey : new byte[0]) {
                sum += b & 0xFF;
            }
            if (known) {
                session = savedKey;
            }
            // 10 bytes: 5, then 0 if known or 1 if not, the date and the sum.
            send(1, ByteBuffer.allocate(10).put((byte) 5).put((byte) (known ? 0 : 1)).putInt((int) date).putInt(sum).array());
        } else if (type == 3) {
            // The first 16 bytes are the IV; a type-3 message with no exchange or known load
            // before it leaves session null, so this throws into failure.
            byte[] plain = crypt(Cipher.DECRYPT_MODE, session, Arrays.copyOf(data, 16), Arrays.copyOfRange(data, 16, data.length));
            int command = (plain[0] & 0xFF) << 8 | plain[1] & 0xFF;
            if (command == 513) {
                heard.add("card");
                // The bytes after the command must equal key; a station runs the same check and
                // answers "issued" on a match.
                boolean right = Arrays.equals(Arrays.copyOfRange(plain, 2, plain.length), key);
                if (right) {
                    heard.add(roomType == 255 ? "issued" : "opened");
                    send(3, encrypt(new byte[]{2, 5, 0}));
                } else {
                    heard.add("refused");
                    // 8 bytes, the packed current time and the room fill 16 of the 20 bytes; the
                    // last 4 stay zero.
                    ByteBuffer refusal = ByteBuffer.allocate(20).put(new byte[]{2, 5, 1, 0, 0x11, (byte) roomType, 0, 1});
                    send(3, encrypt(refusal.putInt(pack(Calendar.getInstance())).putInt((int) room).array()));
                }
            }
        }
    }

    /** A message as notifications: frame 0 is 0, type, length (2 bytes) and up to 16 bytes; frame n is n and 19 bytes. */
    private void send(int type, byte[] data) {
        // Nothing goes out until the phone has enabled notifications.
        if (!notifying) {
            return;
        }
        // seq == 0 keeps one header frame even for an empty message; a 41-byte message goes as
        // frames of 20, 20 and 7 bytes.
        for (int seq = 0, off = 0; off < data.length || seq == 0; seq++) {
            int count = Math.min(seq == 0 ? 16 : 19, data.length - off);
            ByteBuffer frame = ByteBuffer.allocate((seq == 0 ? 4 : 1) + count).put((byte) seq);
            if (seq == 0) {
                frame.put((byte) type).putShort((short) data.length);
            }
            frame.put(data, off, count);
            off += count;
            notify.setValue(frame.array());
            // Called on the radio thread, the way a stack delivers notifications on its own.
            phone.onCharacteristicChanged(gatt, notify, frame.array());
        }
    }

    private byte[] encrypt(byte[] plain) throws Exception {
        byte[] iv = new byte[16];
        // A fresh IV for each message, sent in front: a 3-byte answer pads to 16, so 32 bytes go
        // out.
        RANDOM.nextBytes(iv);
        byte[] sealed = crypt(Cipher.ENCRYPT_MODE, session, iv, plain);
        return ByteBuffer.allocate(16 + sealed.length).put(iv).put(sealed).array();
    }

    private static byte[] crypt(int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
        // A 16-byte key makes this AES-128; PKCS5 pads to whole 16-byte blocks.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "SunJCE");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    /** x then y, 20 bytes each. */
    private byte[] publicKey() {
        ECPoint w = ((ECPublicKey) keyPair.getPublic()).getW();
        return ByteBuffer.allocate(40).put(bytes20(w.getAffineX())).put(bytes20(w.getAffineY())).array();
    }

    private byte[] agree(byte[] peer) throws Exception {
        // x and y are read as unsigned 20-byte values, the layout publicKey() writes.
        ECPoint point = new ECPoint(new BigInteger(1, Arrays.copyOf(peer, 20)), new BigInteger(1, Arrays.copyOfRange(peer, 20, 40)));
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH", "BC");
        agreement.init(keyPair.getPrivate());
        agreement.doPhase(KeyFactory.getInstance("EC", "BC").generatePublic(
                new ECPublicKeySpec(point, ((ECPublicKey) keyPair.getPublic()).getParams())), true);
        return agreement.generateSecret();
    }

    private static byte[] bytes20(BigInteger v) {
        // toByteArray may add a leading sign byte (21 bytes) or give fewer than 20; the last up to
        // 20 bytes go right-aligned, zero-padded on the left.
        byte[] b = v.toByteArray();
        byte[] out = new byte[20];
        int n = Math.min(b.length, 20);
        System.arraycopy(b, b.length - n, out, 20 - n, n);
        return out;
    }

    private interface ThrowingRunnable {
        void run() throws Exception;
    }

    /** The air between phone and lock: passes every event to the phone's callback, and each written frame to the lock. */
    private class Air extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            phone.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            phone.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // Follows the last descriptor write, so any value other than the enable value turns
            // notifications off.
            notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            phone.onDescriptorWrite(g, descriptor, status);
        }

        /** The frames of one write and of the writes its callback makes reach the lock in order, once they all are out. */
        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // The phone's callback may write its next frame from inside this call and re-enter
            // here; only the outermost call, back at depth 0, hands the batch to the radio thread,
            // in write order.
            List<byte[]> frames = written.get();
            frames.add(characteristic.getValue().clone());
            depth.get()[0]++;
            try {
                phone.onCharacteristicWrite(g, characteristic, status);
            } finally {
                depth.get()[0]--;
            }
            if (depth.get()[0] == 0) {
                List<byte[]> batch = new ArrayList<>(frames);
                frames.clear();
                on(() -> {
                    for (byte[] frame : batch) {
                        received(frame);
                    }
                });
            }
        }
    }
}
