// A stand-in for the hotel-key lock SDK, which no registry serves.
package app.alv2.ble.service;

/** Checks the SDK serial a start intent carries: the service runs only with one. */
public final class SerialValidator {
    private SerialValidator() {
    }

    public static boolean isValid(String serial) {
        return serial != null && !serial.trim().isEmpty();
    }
}
