package com.renterio.aspera.connector.api.entities;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Streams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.renterio.ecm.core.io.marshallers.json.EntityJsonReader;
import org.renterio.ecm.core.io.registry.reflect.Instantiations;
import org.renterio.ecm.core.io.registry.reflect.Setup;

/**
 * Singleton reader for "asperaTransferRequest" entities, at registry priority 2000.
 */
@Setup(mode = Instantiations.SINGLETON, priority = 2000)
public class AsperaTransferRequestReader
        extends EntityJsonReader<AsperaTransferRequest> {

    public static final String ENTITY_TYPE = "asperaTransferRequest";


    public AsperaTransferRequestReader() {
        super(ENTITY_TYPE);
    }

    @Override
    protected AsperaTransferRequest readEntity(JsonNode jn)
            throws IOException {
        // An absent destinationDir stays null.
        String destinationDir = jn.has("destinationDir") ?
                jn.get("destinationDir").asText() : null;
        List<String> transfers = new ArrayList<>();
        JsonNode queryParamsNode = jn.has("transfers")
                ? jn.withArray(
                "transfers") : null;
        // An absent "transfers" field gives an empty list, never null. Each element is taken with
        // asText, so the number 42 becomes "42".
        if (queryParamsNode != null) {
            Streams.stream(queryParamsNode.elements())
                   .forEach(t -> transfers.add(t.asText()));
        }
        return new AsperaTransferRequest(transfers, destinationDir);
    }
}
