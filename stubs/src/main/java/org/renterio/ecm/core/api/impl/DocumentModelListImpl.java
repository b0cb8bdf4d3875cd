package org.renterio.ecm.core.api.impl;

import java.util.ArrayList;

import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.core.api.DocumentModelList;

/**
 * Stand-in for the host's list of documents.
 */
public class DocumentModelListImpl extends ArrayList<DocumentModel> implements DocumentModelList {

    private static final long serialVersionUID = 1L;
}
