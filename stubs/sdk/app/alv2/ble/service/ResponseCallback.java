// A stand-in for the hotel-key lock SDK, which no registry serves.
package app.alv2.ble.service;

/**
 * The steps of one lock session that Alv2Service hands to the handler of the running action: the
 * connection, then each message received (the data and its length). A step a handler does not
 * take does nothing.
 */
public abstract class ResponseCallback {
    public void onConnected() {
    }

    public void onKeyExchangeResponse(byte[] data, int length) {
    }

    public void onKeyLoadResponse(byte[] data, int length) {
    }

    public void onCardInfo(byte[] data, int length) {
    }

    public void onAttrInfo(byte[] data, int length) {
    }

    public void onAuditWriteRequest(byte[] data, int length) {
    }

    public void onAuthResult(byte[] data, int length) {
    }
}
