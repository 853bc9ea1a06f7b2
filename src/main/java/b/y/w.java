package b.y;

/**
 * The byte readers of the BLE code.
 */
public final class w {

    private w() {
    }

    /** The bytes as upper-case hex, two digits a byte. */
    public static String e(byte[] data) {
        return data == null ? "" : f(data, 0, data.length);
    }

    /** The hex of len bytes from off. */
    public static String f(byte[] data, int off, int len) {
        StringBuilder sb = new StringBuilder(len * 2);
        for (int i = off; i < off + len; i++) {
            sb.append(String.format("%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }

    /** len bytes from off read as an unsigned big-endian number, as the frames are written. */
    public static long h(byte[] data, int off, int len) {
        long value = 0;
        for (int i = off; i < off + len; i++) {
            value = (value << 8) | (data[i] & 0xFF);
        }
        return value;
    }

    /** The 4-byte big-endian int at off. */
    public static int g(byte[] data, int off) {
        return (int) h(data, off, 4);
    }

    /** The low byte as an unsigned value. */
    public static int T(int value) {
        return value & 0xFF;
    }
}
