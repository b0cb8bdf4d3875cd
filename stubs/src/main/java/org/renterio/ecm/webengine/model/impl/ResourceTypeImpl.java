package org.renterio.ecm.webengine.model.impl;

/**
 * Stand-in for the host's type of a REST object.
 */
public class ResourceTypeImpl {
}
