package org.renterio.ecm.core.io.registry.reflect;

/**
 * Stand-in for the host's ways of making a marshaller; the stand-in makes one of each.
 */
public enum Instantiations {
    SINGLETON, PER_THREAD, EACH_TIME
}
