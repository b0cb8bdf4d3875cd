package org.renterio.ecm.automation.core.util;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Stand-in for the host's list of strings given as an operation param.
 */
public class StringList extends ArrayList<String> {

    private static final long serialVersionUID = 1L;

    public StringList() {
    }

    public StringList(Collection<String> values) {
        super(values);
    }
}
