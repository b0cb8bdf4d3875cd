package org.renterio.ecm.core.io.marshallers.json.enrichers;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;

/**
 * Stand-in for the host's enricher: it writes a named part of an entity's "contextParameters".
 */
public abstract class AbstractJsonEnricher<T> {

    protected final String name;

    protected AbstractJsonEnricher(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract void write(JsonGenerator jg, T enriched) throws IOException;
}
