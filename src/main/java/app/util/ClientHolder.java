package app.util;

import g.z;

public class ClientHolder {
    public static ClientHolder instance;
    /**
     * Each ClientHolder builds its own client when it is constructed.
     */
    public z client = new z(new z.a_2());
}
