package org.renterio.ecm.core.event;

import java.io.Serializable;

/**
 * Stand-in for the host's bundle of events handed to post-commit listeners; here it carries the
 * name of the one event fired.
 */
public class EventBundle implements Serializable {

    private static final long serialVersionUID = 1L;

    protected final String name;

    public EventBundle(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean containsEventName(String eventName) {
        return name.equals(eventName);
    }

    @Override
    public String toString() {
        return "EventBundle(" + name + ")";
    }
}
