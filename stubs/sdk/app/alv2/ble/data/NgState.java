// A stand-in for the hotel-key lock SDK, which no registry serves.
package app.alv2.ble.data;

import java.util.Date;

/**
 * The last refusal a lock reported (error code, room type, SP number, battery, date, room), which
 * the service keeps in prefs ng.dat.
 */
public class NgState {
    public static NgState instance;

    public int error;
    public int roomType;
    public int spNo;
    public int battery;
    public Date date;
    public long room;
}
