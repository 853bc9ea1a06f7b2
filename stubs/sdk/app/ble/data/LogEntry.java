// A stand-in for the hotel-key lock SDK, which no registry serves.
package app.ble.data;

import java.util.Date;

/** One line of the lock service's session log, with its time. */
public class LogEntry {
    public final Date date;
    public final String message;

    public LogEntry(Date date, String message) {
        this.date = date;
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
