package org.renterio.ecm.core.api;

import java.util.Objects;

/**
 * Stand-in for the host's reference to a document by its id; toString is that id.
 */
public class IdRef implements DocumentRef {

    private static final long serialVersionUID = 1L;

    public final String value;

    public IdRef(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IdRef && Objects.equals(value, ((IdRef) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
