package org.renterio.ecm.core.schema.types;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host's schema field: a plain value or a list, whose entries may have fields.
 */
public class Field {

    protected final Schema declaringType;

    protected final String name;

    protected final boolean list;

    protected final List<Field> fields = new ArrayList<>();

    public Field(Schema declaringType, String name, boolean list) {
        this.declaringType = declaringType;
        this.name = name;
        this.list = list;
    }

    public Schema getDeclaringType() {
        return declaringType;
    }

    public String getName() {
        return name;
    }

    public boolean isList() {
        return list;
    }

    /** The fields of each entry of a complex list. */
    public List<Field> getFields() {
        return fields;
    }
}
