package com.renterio.aspera.connector.adapter;

import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.core.api.adapter.DocumentAdapterFactory;

import com.renterio.aspera.connector.Constants;

/**
 * Adapters Factory to get Java Objects behind Documents
 */
public class AdaptersFactory implements DocumentAdapterFactory{

    /**
     * The requested interface is never checked, and each call on a Transfer document builds a new
     * wrapper.
     */
    @Override
    public Object getAdapter(DocumentModel doc, Class<?> itf) {

        // Return the Transfer Object behind the Transfer Document
        if (Constants.TRANSFER.equals(doc.getType())){
            return new Transfer(doc);
        }
        
        // Other document types get no adapter.
        return null;
    }


}
