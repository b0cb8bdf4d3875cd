/*
 * Holds the string constants shared across the connector: Aspera path and folder values, the
 * Transfer document type, its property paths, the keys inside each file entry, lifecycle states
 * and transitions, schema names and a query template. Some values are built from others, so the
 * file entry keys also shape the property paths made from them.
 */
package com.renterio.aspera.connector;

/**
 * Static Constants used in the project
 */
public class Constants {

    public final static String ASPERA_PATH_SEPARATOR = "/";

    public final static String ASPERA_FOLDER_TYPE = "inode/directory";

    /************************************************************************************************
     * Transfer
     ****************************************************************************************************/
    public final static String TRANSFER = "Transfer";

    public final static String TRANSFER_TARGET_DOC_PROP = "ca:targetDoc";

    public final static String TRANSFER_FILES_PROP = "ca:files";

    public final static String TRANSFER_FAILED_FILES_PROP = "ca:failedFiles";

    /**
     * These keys name fields within each entry of the ca:files list, as the status path built
     * further down shows.
     */
    public final static String TRANSFER_FILE_FILENAME_KEY = "filename";

    public final static String TRANSFER_FAILED_FILE_INFO_KEY = "failedFileInfos";

    public final static String TRANSFER_FILE_SIZE_KEY = "size";

    public final static String TRANSFER_FILE_KIND_KEY = "kind";

    public final static String TRANSFER_FILE_STATUS_KEY = "status";

    public final static String TRANSFER_FILE_PROPERTIES_KEY = "properties";

    public final static String TRANSFER_FILE_CREATED_DOCID_KEY = "createdDocId";

    public final static String TRANSFER_FILE_CREATED_DOCTYPE_KEY = "createdDocType";

    public final static String TRANSFER_FILE_MIME_TYPE_KEY = "mime-type";

    public final static String TRANSFER_FILE_MESSAGES_KEY = "messages";

    public final static String TRANSFER_FILE_BUCKET_KEY = "bucket_filename";

    // Dublin Core
    public final static String TRANSFER_TITLE_PROP = "dc:title";

    public final static String TRANSFER_CREATOR_PROP = "dc:creator";

    // LifeCycle

    public final static String TRANSFER_LIFE_CYCLE_DRAFT = "draft";
    public final static String TRANSFER_LIFE_CYCLE_STARTED = "started";

    public final static String TRANSFER_LIFE_CYCLE_PENDING = "pending";
    public final static String TRANSFER_LIFE_CYCLE_FAILED = "failed";

    /**
     * The stored state value is "completed", not "complete", so any comparison with a lifecycle
     * state must use this constant rather than a literal.
     */
    public final static String TRANSFER_LIFE_CYCLE_COMPLETE = "completed";

    /**
     * Meant for String.format with two arguments: the creator, placed inside the quotes already
     * present, and a state list that must bring its own parentheses and quotes, for example
     * ('draft', 'started'). Version documents are left out and the newest transfers come first.
     */
    public final static String QUERY_TRANSFER_DOCUMENT = "SELECT * FROM Transfer WHERE dc:creator = '%s' AND ecm:currentLifeCycleState IN %s AND ecm:isVersion = 0 ORDER BY dc:created DESC";

    public final static String TRANSFER_CREATED_PROP = "dc:created";

    public final static String TRANSFER_LIFE_CYCLE_TRANSITION_TO_PENDING = "to_pending";

    public final static String TRANSFER_LIFE_CYCLE_TRANSITION_TO_FAILED = "to_failed";

    public final static String TRANSFER_LIFE_CYCLE_TRANSITION_TO_COMPLETED = "to_completed";

    public final static String TRANSFER_LIFE_CYCLE_TRANSITION_TO_STARTED = "to_started";
    
    
    // Schemas
    
    public final static String TRANSFER_DC_SCHEMA = "transfer-dc";
    
    public final static String TRANSFER_COMMON_SCHEMA = "common-aspera";
        
    public final static String TRANSFER_ASPERA_DC_DESC = "tdc:description";
    
    public final static String TRANSFER_ASPERA_DC_SUBJECTS = "tdc:subjects";
    
    public final static String TRANSFER_AUTO_COMPLETED_PROP = "ca:auto-complete";
    
    public final static String TRANSFER_SYNCING_PROP = "ca:syncing";
    
    public final static String TRANSFER_FILES_STATUS = "ca:files/*/" + TRANSFER_FILE_STATUS_KEY;
    
    public final static String TRANSFER_TYPE_PROP = "ca:type";
}
