package com.renterio.aspera.connector.api.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Filter of a browse request: the types of entries to list, written as {"types":["directory"]}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AsperaUploadFilter {

    public enum Type {
        FILE("file"),
        DIRECTORY("directory");

        protected final String value;

        Type(String value) {
            this.value = value;
        }

        @JsonValue
        public String getValue() {
            return value;
        }

        /**
         * Case-insensitive. A null or unknown value returns null.
         */
        public static Type fromValue(String value) {
            return Arrays.stream(values()).filter(t -> t.value.equalsIgnoreCase(value)).findFirst().orElse(null);
        }
    }

    protected List<Type> types;

    public AsperaUploadFilter(List<Type> types) {
        this.types = new ArrayList<>(types);
    }

    public List<Type> getTypes() {
        return types;
    }
}
