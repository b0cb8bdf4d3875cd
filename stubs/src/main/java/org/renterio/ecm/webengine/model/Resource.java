package org.renterio.ecm.webengine.model;

/**
 * Stand-in for the host's REST object.
 */
public interface Resource {
}
