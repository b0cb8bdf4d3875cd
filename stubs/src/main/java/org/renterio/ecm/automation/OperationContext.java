package org.renterio.ecm.automation;

import java.util.HashMap;

import org.renterio.ecm.core.api.CoreSession;

/**
 * Stand-in for the host's operation context: a map of variables with the session the operations
 * run in and the input they get.
 */
public class OperationContext extends HashMap<String, Object> implements AutoCloseable {

    private static final long serialVersionUID = 1L;

    protected transient CoreSession session;

    protected transient Object input;

    public OperationContext() {
    }

    public OperationContext(CoreSession session) {
        this.session = session;
    }

    public CoreSession getCoreSession() {
        return session;
    }

    public Object getInput() {
        return input;
    }

    public void setInput(Object input) {
        this.input = input;
    }

    /** Drops the variables and the input; the session belongs to the caller and stays open. */
    @Override
    public void close() {
        clear();
        input = null;
    }
}
