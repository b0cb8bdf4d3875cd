package org.renterio.ecm.core.schema.types;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host's schema: a name, a prefix and fields.
 */
public class Schema {

    protected final String name;

    protected final String prefix;

    protected final Map<String, Field> fields = new LinkedHashMap<>();

    public Schema(String name, String prefix) {
        this.name = name;
        this.prefix = prefix;
    }

    public String getName() {
        return name;
    }

    public String getPrefix() {
        return prefix;
    }

    public Schema getSchema() {
        return this;
    }

    public Map<String, Field> getFields() {
        return fields;
    }
}
