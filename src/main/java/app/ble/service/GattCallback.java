/*
 * Advances one connection state held in BleService's fields. Connecting moves to INIT_GATT and
 * starts discovery. A successful CCCD write in WAIT_UPDATE_CCCD moves to IDLE and calls
 * onConnected. Each finished write in TX sends the next frame until the payload is covered.
 * Notified frames fill recvBuffer until recvLength bytes have arrived. A missing service,
 * characteristic or descriptor, or a failed CCCD write, disconnects; a disconnect closes the GATT
 * and stops the service.
 */
package app.ble.service;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import app.util.Bytes;

import java.util.Arrays;
import java.util.Date;

/**
 * The GATT events of BleService's connection: finds the lock's characteristics and turns
 * notifications on, writes the frames of a message one after another, and joins the notified
 * frames into messages (framed as writeChunk frames them), which it acknowledges and hands to
 * onRecvEnd. A message of type 3 is decrypted and handed on as type 2.
 */
public class GattCallback extends BluetoothGattCallback {
    public final BleService service;

    public GattCallback(BleService service) {
        this.service = service;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            service.gatt = gatt;
            service.lastActivity = new Date();
            service.setState(BleService.ConnectionState.INIT_GATT);
            service.refreshGattCache(gatt);
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // After close the GATT is nulled in the service, so later sends find no connection.
            gatt.close();
            service.gatt = null;
            service.setState(BleService.ConnectionState.DISC);
            service.stopSelf();
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // A failed discovery is handled the same way as a missing service.
        BluetoothGattService gattService = status == BluetoothGatt.GATT_SUCCESS ? gatt.getService(BleService.SERVICE_UUID) : null;
        if (gattService != null) {
            service.writeCharacteristic = gattService.getCharacteristic(BleService.WRITE_CHAR_UUID);
            service.notifyCharacteristic = gattService.getCharacteristic(BleService.NOTIFY_CHAR_UUID);
        }
        if (gattService == null || service.writeCharacteristic == null || service.notifyCharacteristic == null
                || (service.cccdDescriptor = service.notifyCharacteristic.getDescriptor(BleService.CCCD_UUID)) == null) {
            service.log("service not found");
            service.disconnect();
            return;
        }
        // Example: properties 0x08 (WRITE) give true, while 0x04 (WRITE_NO_RESPONSE) gives false,
        // so the with-response flag follows what the characteristic advertises.
        service.writeWithResponse =
                (service.writeCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == 0;
        service.enableNotify();
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Descriptor writes outside the CCCD setup step are ignored.
        if (service.state != BleService.ConnectionState.WAIT_UPDATE_CCCD) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            service.log("updateCccd NG");
            service.disconnect();
            return;
        }
        service.lastActivity = new Date();
        service.setState(BleService.ConnectionState.IDLE);
        service.onConnected();
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Updated for every finished write, even one that did not come from a frame of the current
        // transfer.
        service.lastSendTime = new Date();
        // Only a write started with writing set advances the transfer, and the flag is cleared so
        // the same write cannot advance it twice.
        if (!service.writing) {
            return;
        }
        service.writing = false;
        if (service.state != BleService.ConnectionState.TX) {
            return;
        }
        service.lastActivity = new Date();
        // sequence names the next frame: it is written while it still holds payload bytes.
        if (16 + 19 * (service.sequence - 1) < service.payload.length) {
            // Frame 0 carries 16 payload bytes and each later frame 19. Example with a 54-byte
            // payload: sequence 1 gives 16 < 54 and sequence 2 gives 35 < 54, so frames 1 and 2
            // are sent; sequence 3 gives 54, which is not below 54, so the state becomes TX_END.
            service.writeChunk();
        } else {
            service.setState(BleService.ConnectionState.TX_END);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        byte[] frame = characteristic.getValue();
        if (frame == null || frame.length == 0) {
            return;
        }
        service.lastActivity = new Date();
        // Byte 0 is the frame sequence. Sequence 0 starts a message whose header is the type in
        // byte 1 and a big-endian 16-bit length in bytes 2-3; for example 00 02 01 2C announces
        // type 2 and 0x012C = 300 bytes.
        int seq = frame[0] & 0xFF;
        if (seq == 0) {
            if (frame.length < 4) {
                // A first frame too short for the header is dropped without touching the current
                // message.
                return;
            }
            service.command = frame[1];
            service.recvLength = ((frame[2] & 0xFF) << 8) | (frame[3] & 0xFF);
            // A new first frame discards any partly received message.
            service.recvBuffer = new byte[service.recvLength];
            service.rxIndex = 0;
            service.packetCount = 1;
            append(frame, 4);
            // A reply (type 0) comes while sending and leaves the state as it is.
            if (service.command != 0) {
                service.setState(BleService.ConnectionState.RX);
            }
        } else if (service.state == BleService.ConnectionState.RX) {
            // Frames must arrive as 1, 2, 3 and so on; a gap or a repeat sends the NAK and drops
            // the frame without advancing packetCount.
            if (seq != service.packetCount) {
                // NAK naming the frame that is missing
                service.writeCommand((short) 0x15, new byte[]{2, (byte) service.packetCount});
                return;
            }
            service.packetCount++;
            append(frame, 1);
        } else {
            // Continuation frames outside RX are ignored.
            return;
        }
        // append already cut off any bytes beyond recvLength, so reaching the declared length
        // completes the message.
        if (service.rxIndex < service.recvLength) {
            return;
        }

        byte command = service.command;
        // A type 0 reply gets no ACK and leaves the state unchanged.
        if (command != 0) {
            service.setState(BleService.ConnectionState.RX_END);
            service.writeCommand((short) 6, null); // ACK
            service.lastSendTime = new Date();
            service.setState(BleService.ConnectionState.IDLE);
        }
        if (command == 3) {
            // IV:16 Bytes, then the AES-128CBC data
            byte[] data = service.recvBuffer;
            byte[] plain = null;
            // Decryption needs a finished key exchange and at least one byte after the IV;
            // otherwise the message counts as failed.
            if (service.keyExchanged && data.length > 16) {
                plain = service.aesCrypt(false, service.sharedSecret, Arrays.copyOfRange(data, 0, 16),
                        Arrays.copyOfRange(data, 16, data.length));
            }
            if (plain == null) {
                service.log("decrypt NG:" + Bytes.toHex(data));
                service.finishOrDisconnect();
                return;
            }
            command = 2;
            // Buffer and length are both replaced, so onRecvEnd gets the plaintext length, not the
            // ciphertext's.
            service.recvBuffer = plain;
            service.recvLength = plain.length;
        }
        service.onRecvEnd(command, service.recvBuffer, service.recvLength);
    }

    /** Copies the frame's data from off to the end of what was received so far. */
    public void append(byte[] frame, int off) {
        // count is capped by the space left, so extra or padding bytes never overflow recvBuffer,
        // and a zero or negative count copies nothing. Example: a 20-byte first frame with
        // recvLength 10 copies 10 of its 16 data bytes.
        int count = Math.min(frame.length - off, service.recvLength - service.rxIndex);
        if (count > 0) {
            System.arraycopy(frame, off, service.recvBuffer, service.rxIndex, count);
            service.rxIndex += count;
        }
    }
}
