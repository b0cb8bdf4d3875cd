package org.renterio.ecm.automation.core;

/**
 * Stand-in for the host's automation constants: the operation categories in use.
 */
public class Constants {

    public static final String CAT_FETCH = "Fetch";

    private Constants() {
    }
}
