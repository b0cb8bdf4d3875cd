package org.renterio.ecm.core.io.marshallers.json;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;

import org.renterio.ecm.core.api.RenterioException;

/**
 * Stand-in for the host's reader of a JSON request body whose "entity-type" names its entity.
 */
public abstract class EntityJsonReader<T> {

    protected final String entityType;

    protected EntityJsonReader(String entityType) {
        this.entityType = entityType;
    }

    protected abstract T readEntity(JsonNode jsonNode) throws IOException;

    /** The class this reader makes, from its declaration. */
    public Class<?> getEntityClass() {
        return (Class<?>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    /** Reads the body; its "entity-type" must be this reader's (400 otherwise). */
    public T read(JsonNode jsonNode) throws IOException {
        JsonNode type = jsonNode.get("entity-type");
        if (type == null || !entityType.equals(type.asText())) {
            throw new RenterioException("Expected an entity-type " + entityType, 400);
        }
        return readEntity(jsonNode);
    }
}
