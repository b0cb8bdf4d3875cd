/*
 * Builds an AsperaCreateTransferRequest from a JSON node field by field, so absent or null fields
 * keep the entity's defaults instead of failing.
 */
package com.renterio.aspera.connector.api.entities;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

import org.renterio.ecm.core.io.marshallers.json.EntityJsonReader;
import org.renterio.ecm.core.io.registry.reflect.Instantiations;
import org.renterio.ecm.core.io.registry.reflect.Setup;

/**
 * Singleton reader in the Renterio marshalling registry at priority 2000, for entities of type
 * "asperaCreateTransferRequest".
 */
@Setup(mode = Instantiations.SINGLETON, priority = 2000)
public class AsperaCreateTransferRequestReader extends EntityJsonReader<AsperaCreateTransferRequest> {

    public static final String ENTITY_TYPE = "asperaCreateTransferRequest";

    public static final String AUTO_COMPLETE_FIELD = "autoComplete";

    public static final String TARGET_DOC_ID_FIELD = "targetDocId";

    public static final String TYPE_FIELD = "type";

    public AsperaCreateTransferRequestReader() {
        super(ENTITY_TYPE);
    }

    @Override
    protected AsperaCreateTransferRequest readEntity(JsonNode jsonNode) throws IOException {
        AsperaCreateTransferRequest asperaCreateTransferRequest =
                new AsperaCreateTransferRequest();

        // A missing field gives false. asBoolean also gives false for values it can't read as a
        // boolean, and true for the text "true".
        boolean autoComplete = jsonNode.has(AUTO_COMPLETE_FIELD) && jsonNode.get(
                AUTO_COMPLETE_FIELD).asBoolean();
        asperaCreateTransferRequest.setAutoCompletion(autoComplete);

        // The null check matters because asText on a JSON null gives the text "null". With the
        // check, an absent or null field leaves targetDocId null.
        if (jsonNode.has(TARGET_DOC_ID_FIELD) && !jsonNode.get(
                TARGET_DOC_ID_FIELD).isNull()) {
            asperaCreateTransferRequest.setTargetDocId(jsonNode.get(
                    TARGET_DOC_ID_FIELD).asText());
        }

        // Follows the same rule as targetDocId: an absent or JSON null field leaves type null.
        if (jsonNode.has(TYPE_FIELD) && !jsonNode.get(TYPE_FIELD).isNull()) {
            asperaCreateTransferRequest.setType(jsonNode.get(
                    TYPE_FIELD).asText());
        }
        return asperaCreateTransferRequest;
    }
}
