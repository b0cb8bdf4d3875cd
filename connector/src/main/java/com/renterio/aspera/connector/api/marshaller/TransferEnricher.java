/*
 * Adds a "transfers" object to a document's JSON output. When the document adapts to Transfer, the
 * object holds a "status" sub-object that counts the transfer's file definitions by status. The
 * @Setup mode is SINGLETON, so one instance is shared, and write keeps no state between calls.
 */
package com.renterio.aspera.connector.api.marshaller;

import com.fasterxml.jackson.core.JsonGenerator;
import com.renterio.aspera.connector.adapter.Transfer;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.core.io.marshallers.json.enrichers.AbstractJsonEnricher;
import org.renterio.ecm.core.io.registry.reflect.Instantiations;
import org.renterio.ecm.core.io.registry.reflect.Setup;

@Setup(mode = Instantiations.SINGLETON, priority = 2000)
public class TransferEnricher extends AbstractJsonEnricher<DocumentModel> {

    /**
     * Enricher name handed to the superclass. write emits the same text as a literal field name,
     * so changing one without the other splits them.
     */
    public static final String NAME = "transfers";

    public TransferEnricher() {
        super(NAME);
    }

    @Override
    public void write(JsonGenerator jg, DocumentModel enriched) throws IOException {
        // The object is opened before the adapter check, so a document that does not adapt to
        // Transfer still gets an empty "transfers": {}.
        jg.writeObjectFieldStart("transfers");
        final Transfer transfer = enriched.getAdapter(Transfer.class);
        if (transfer != null) {
            int errors = 0;
            int success = 0;
            int pending = 0;
            int total = 0;
            // Any status other than COMPLETED or ERROR counts as pending, including a missing one.
            // For example, COMPLETED, ERROR, UPLOADING and null give error 1, success 1, pending
            // 2, total 4.
            for (Map<String, Serializable> fd : transfer.getFilesDefinition()) {
                String status = (String) fd.get("status");
                if (Transfer.FILE_STATUS.COMPLETED.name().equals(status)) {
                    success++;
                } else if (Transfer.FILE_STATUS.ERROR.name().equals(status)) {
                    errors++;
                } else {
                    pending++;
                }
                total++;
            }
            jg.writeObjectFieldStart("status");
            jg.writeObjectField("error", errors);
            jg.writeObjectField("success", success);
            jg.writeObjectField("pending", pending);
            jg.writeObjectField("total", total);
            jg.writeEndObject();
        }
        jg.writeEndObject();
    }

}
