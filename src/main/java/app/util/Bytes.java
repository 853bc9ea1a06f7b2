package app.util;

/**
 * Byte helpers of the BLE code: hex text and big-endian reads.
 */
public final class Bytes {

    private Bytes() {
    }

    /** The bytes as upper-case hex, two digits a byte. */
    public static String toHex(byte[] data) {
        return data == null ? "" : toHex(data, 0, data.length);
    }

    /** The hex of len bytes from off. */
    public static String toHex(byte[] data, int off, int len) {
        StringBuilder sb = new StringBuilder(len * 2);
        for (int i = off; i < off + len; i++) {
            sb.append(String.format("%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }

    /** len bytes from off read as an unsigned big-endian number, as the frames are written. */
    public static long readUnsigned(byte[] data, int off, int len) {
        long value = 0;
        for (int i = off; i < off + len; i++) {
            value = (value << 8) | (data[i] & 0xFF);
        }
        return value;
    }

    /** The 4-byte big-endian int at off. */
    public static int readInt(byte[] data, int off) {
        return (int) readUnsigned(data, off, 4);
    }

    /** The low byte as an unsigned value. */
    public static int unsignedByte(int value) {
        return value & 0xFF;
    }
}
