// Stand-in for the Adobe Experience Platform Mobile SDK (not served by any registry): only what the app calls.
package com.adobe.marketing.mobile;

public class Event {
    public final String name;
    public final EventType type;
    public final EventSource source;
    /** The event data. */
    public EventData g;
    public long timestamp;

    Event(String name, EventType type, EventSource source) {
        this.name = name;
        this.type = type;
        this.source = source;
    }

    @Override
    public String toString() {
        return "Event{" + name + ", " + type + ", " + source + ", " + g + "}";
    }

    public static class Builder {
        /** The event being built. */
        public final Event a;
        private boolean built;

        public Builder(String name, EventType type, EventSource source) {
            a = new Event(name, type, source);
        }

        /** Throws if the event was already built. */
        public Builder b() {
            if (built) throw new IllegalStateException("Event was already built");
            return this;
        }

        /** Builds the event, stamping its time. */
        public Event a() {
            b();
            built = true;
            a.timestamp = System.currentTimeMillis();
            return a;
        }
    }
}
