package org.renterio.ecm.core.event;

/**
 * Stand-in for the host's listener of events, called once they are committed.
 */
public interface PostCommitEventListener {

    void handleEvent(EventBundle events);
}
