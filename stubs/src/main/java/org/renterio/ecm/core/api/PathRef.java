package org.renterio.ecm.core.api;

import java.util.Objects;

/**
 * Stand-in for the host's reference to a document by its path; toString is that path.
 */
public class PathRef implements DocumentRef {

    private static final long serialVersionUID = 1L;

    public final String value;

    public PathRef(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PathRef && Objects.equals(value, ((PathRef) o).value);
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
