// A stand-in for the hotel-key lock SDK, which no registry serves.
package app.alv2.ble.service;

import app.ble.service.BleService;
import app.ble.service.BleService.ConnectionState;

import java.util.Date;
import java.util.TimerTask;

/**
 * The lock service's 20 ms tick: ends the scan when its time (pendingCount ms) is up, sends a
 * message held back by the 80 ms gap between sends, and ends a session step that waits longer
 * than its time (timeout ms while sending, receiving or before the disconnect; 10 s otherwise).
 */
public class ScanTask extends TimerTask {
    public static final int STEP_TIMEOUT = 10000;

    public final BleService service;

    public ScanTask(BleService service) {
        this.service = service;
    }

    @Override
    public void run() {
        Date now = new Date();
        long elapsed = now.getTime() - service.lastActivity.getTime();
        switch (service.state) {
            case DISC:
                break;
            case SCAN:
                if (service.pendingCount < elapsed) {
                    service.log("scan timeout");
                    service.stopScan();
                    service.finishOrDisconnect();
                }
                break;
            case WAIT_TX:
                if (80 < now.getTime() - service.lastSendTime.getTime()) {
                    service.lastActivity = now;
                    service.setState(ConnectionState.TX);
                    service.writeChunk();
                }
                break;
            case TX:
            case TX_END:
            case RX:
            case WAIT_DISC:
                if (service.timeout < elapsed) {
                    service.log("timeout:" + service.state);
                    service.disconnect();
                }
                break;
            case WAIT_STOP:
                // The disconnect was never reported.
                if (STEP_TIMEOUT < elapsed) {
                    service.stopSelf();
                }
                break;
            default:
                if (STEP_TIMEOUT < elapsed) {
                    service.log("timeout:" + service.state);
                    service.disconnect();
                }
                break;
        }
    }
}
