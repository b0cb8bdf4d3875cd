package org.renterio.ecm.core.query.sql;

/**
 * Stand-in for the host's NXQL helpers.
 */
public class NXQL {

    private NXQL() {
    }

    /** Escapes a value for use between single quotes. */
    public static String escapeStringInner(String s) {
        return s.replace("\\", "\\\\").replace("'", "\\'");
    }
}
