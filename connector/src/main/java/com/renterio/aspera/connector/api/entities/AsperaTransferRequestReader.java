/*
 * Reads an "asperaTransferRequest" JSON entity into an AsperaTransferRequest. The reader is a
 * singleton registered at priority 2000.
 */
package com.renterio.aspera.connector.api.entities;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Streams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.renterio.ecm.core.io.marshallers.json.EntityJsonReader;
import org.renterio.ecm.core.io.registry.reflect.Instantiations;
import org.renterio.ecm.core.io.registry.reflect.Setup;

@Setup(mode = Instantiations.SINGLETON, priority = 2000)
public class AsperaTransferRequestReader
        extends EntityJsonReader<AsperaTransferRequest> {

    public static final String ENTITY_TYPE = "asperaTransferRequest";


    public AsperaTransferRequestReader() {
        super(ENTITY_TYPE);
    }

    @Override
    protected AsperaTransferRequest readEntity(JsonNode jsonNode)
            throws IOException {
        // An absent "destinationDir" leaves the directory null.
        String destinationDir = jsonNode.has("destinationDir") ?
                jsonNode.get("destinationDir").asText() : null;
        // Starts empty, so a request without "transfers" still gets an empty list, never null.
        List<String> transfers = new ArrayList<>();
        // The has check guards the lookup, so withArray only runs on a field that is present.
        JsonNode transfersNode = jsonNode.has("transfers")
                ? jsonNode.withArray(
                "transfers") : null;
        if (transfersNode != null) {
            // Each element is turned into text with asText and order is kept, so [42, "t1"] gives
            // ["42", "t1"].
            Streams.stream(transfersNode.elements())
                   .forEach(t -> transfers.add(t.asText()));
        }
        return new AsperaTransferRequest(transfers, destinationDir);
    }
}
