package org.renterio.ecm.core.api.security;

/**
 * Stand-in for the host's permission names.
 */
public class SecurityConstants {

    public static final String EVERYTHING = "Everything";

    public static final String READ_WRITE = "ReadWrite";

    public static final String READ = "Read";

    public static final String WRITE = "Write";

    private SecurityConstants() {
    }
}
