/*
 * Reads the "paths" array of an "asperaTransferFilesRequest" JSON entity into an
 * AsperaTransferFiles. The reader is a singleton registered at priority 2000.
 */
package com.renterio.aspera.connector.api.entities;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;

import org.renterio.ecm.core.io.marshallers.json.EntityJsonReader;
import org.renterio.ecm.core.io.registry.reflect.Instantiations;
import org.renterio.ecm.core.io.registry.reflect.Setup;

@Setup(mode = Instantiations.SINGLETON, priority = 2000)
public class AsperaTransferFilesReader extends EntityJsonReader<AsperaTransferFiles> {

    public static final String ENTITY_TYPE = "asperaTransferFilesRequest";

    public AsperaTransferFilesReader() {
        super(ENTITY_TYPE);
    }

    @Override
    protected AsperaTransferFiles readEntity(JsonNode jsonNode) throws IOException {
        AsperaTransferFiles asperaTransferFiles = new AsperaTransferFiles();
        JsonNode pathsNode = jsonNode.get("paths");
        // A missing, null or non-array "paths" returns an entity with no paths rather than
        // failing.
        if (pathsNode != null && !pathsNode.isNull() && pathsNode.isArray()) {
            List<String> paths = new ObjectMapper().convertValue(pathsNode, List.class);
            // addAll drops null and empty entries, so ["a", "", "b"] keeps only "a" and "b".
            asperaTransferFiles.addAll(paths);
        }
        return asperaTransferFiles;
    }
}
