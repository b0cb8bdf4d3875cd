/*
 * Wraps a repository document that describes an Aspera upload or download and reads and writes its
 * metadata: title, creator, target document, type, auto-complete and syncing flags, and a
 * "ca:files" list holding one map per uploaded file or folder. Entry mutators read that list,
 * change one map in place and write the whole list back, so nothing persists until save or create
 * is called on a session. Lifecycle moves go through followTransition and then reload the
 * document, replacing the wrapped instance. Folder entries are matched to transferred file paths
 * through a derived "bucket_filename" of the form "<transfer id>/<filename>", which
 * getFilesDefinition adds to copies of the entries.
 */
package com.renterio.aspera.connector.adapter;

import com.renterio.aspera.connector.api.AsperaTransfer;
import com.renterio.aspera.connector.api.FileInfo;
import com.renterio.aspera.connector.helpers.FolderUploadHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.renterio.common.utils.Path;
import org.renterio.ecm.core.api.CloseableCoreSession;
import org.renterio.ecm.core.api.CoreInstance;
import org.renterio.ecm.core.api.CoreSession;
import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.core.api.DocumentRef;
import org.renterio.ecm.core.api.IdRef;
import org.renterio.ecm.core.api.security.ACE;
import org.renterio.ecm.core.api.security.ACL;
import org.renterio.ecm.core.api.security.ACP;
import org.renterio.ecm.core.api.security.impl.ACPImpl;
import org.renterio.ecm.core.api.trash.TrashService;
import org.renterio.runtime.api.Framework;

public class Transfer {

  private static final Logger log = LogManager.getLogger(Transfer.class);

  public enum TYPE {
    UPLOAD,
    DOWNLOAD;

    /**
     * Matches case-insensitively by uppercasing the input, so "download" yields DOWNLOAD; an empty
     * or unknown name yields null rather than an exception.
     */
    public static TYPE fromName(String name) {
      if (StringUtils.isEmpty(name)) {
        return null;
      }
      return Arrays.stream(TYPE.values()).filter(v -> v.name().equals(name.toUpperCase())).findAny().orElse(null);
    }
  }

  public enum FILE_STATUS {
    UPLOADING,
    COMPLETED,
    ERROR;

    /**
     * Both COMPLETED and ERROR count as finished, so a failed file no longer blocks completion; a
     * null status becomes "" and matches neither, e.g. "error" gives true, null gives false.
     */
    public static boolean isCompleted(String status) {
      var fileStatus = StringUtils.defaultString(status, "").toUpperCase();
      return Arrays.asList(COMPLETED.name(), ERROR.name()).contains(fileStatus);
    }
  }

  public enum UPLOAD_KIND {
    FOLDER, FILE;

    /**
     * The lowercase form ("folder" or "file") is what gets stored under "kind" in each entry and
     * compared by the lookups below.
     */
    public String getValue() {
      return name().toLowerCase();
    }
  }

  public enum STATUS {
    WAITING,
    RUNNING,
    COMPLETED,
    PARTIALLY_COMPLETED,
    FAILED,
    CANCELED,
    ORPHANED;

    /**
     * Only COMPLETED matches, ignoring case; PARTIALLY_COMPLETED and the other states give false.
     */
    public static boolean isCompleted(String status) {
      if (StringUtils.isEmpty(status)) {
        return false;
      }

      return COMPLETED.name().equals(status.toUpperCase());
    }
  }

  /**
   * Replaced by reload, so a DocumentModel obtained earlier from getDocument may no longer be the
   * wrapped instance.
   */
  protected DocumentModel doc;

  protected String operationId = "FileManager.Import"; // default operation id to
  // execute

  protected String uploadHandler = "asperaS3"; // upload handler to use

  /**
   * Wraps an existing or not yet created document; create() must be called to persist a new one.
   */
  protected Transfer(DocumentModel doc) {
    this.doc = doc;
  }

  public DocumentRef getRef() {
    return doc.getRef();
  }

  public String getId() {
    return doc.getId();
  }

  public String getName() {
    return doc.getName();
  }

  public DocumentModel getDocument() {
    return doc;
  }

  /**
   * Saves through the wrapped document's own session.
   */
  public DocumentModel save() {
    return save(getSession(), getDocument());
  }

  public DocumentModel save(CoreSession session) {
    return save(session, getDocument());
  }

  public String getLifecycleState() {
    return doc.getCurrentLifeCycleState();
  }

  public void setTitle(String title) {
    setPropertyValue("dc:title", title);
  }

  public String getTitle() {
    return (String) getDocument().getPropertyValue("dc:title");
  }

  public String getCreator() {
    return String.valueOf(getDocument().getPropertyValue("dc:creator"));
  }

  public void setTargetDoc(DocumentModel targetDoc) {
    setPropertyValue("ca:targetDoc", targetDoc.getId());
  }

  public void setTargetDoc(String targetDocId) {
    setPropertyValue("ca:targetDoc", targetDocId);
  }

  public void setCreator(String creator) {
    setPropertyValue("dc:creator", creator);
  }

  /**
   * Fetches through the document's session using the id stored in "ca:targetDoc".
   */
  public DocumentModel getTargetDoc() {
    return getSession().getDocument(getTargetDocRef());
  }

  public DocumentRef getTargetDocRef() {
    String id = (String) getDocument().getPropertyValue("ca:targetDoc");
    return new IdRef(id);
  }

  public String getOperationIdExecution() {
    return operationId;
  }

  public void setOperationIdExecution(String operationId) {
    this.operationId = operationId;
  }

  /**
   * Returns the value set by setUploadHandler, "asperaS3" unless changed.
   */
  public String getBatchHandler() {
    return uploadHandler;
  }

  public void setUploadHandler(String uploadHandler) {
    this.uploadHandler = uploadHandler;
  }

  /**
   * Returns the files definition of the transfer document.
   *
   * @return file definitions
   */
  public List<Map<String, Serializable>> getFilesDefinition() {
    // Each entry is copied into a new map with "bucket_filename" added, e.g. id "abc" and filename
    // "photos" give "abc/photos"; putting keys on these copies does not reach the stored list,
    // though values such as failedFileInfos lists are shared with it. Entry order matches the
    // stored list, so indexes found here are valid for updateFileDefinition.
    var fds = getFilesDefinitionProp();
    return fds.stream().map(fd -> {
      var res = new HashMap<>(fd);
      res.put("bucket_filename", String.format("%s/%s", getId(), fd.get("filename")));
      return res;
    }).collect(Collectors.toList());
  }

  /**
   * Returns the files definition property stored on the transfer document
   *
   * @return files definition
   */
  public List<Map<String, Serializable>> getFilesDefinitionProp() {
    // Raw stored list without "bucket_filename"; mutators change these maps and write the list
    // back.
    return (List<Map<String, Serializable>>) getDocument().getPropertyValue("ca:files");
  }

  public void setFilesDefinitions(List<Map<String, Serializable>> fd) {
    setPropertyValue("ca:files", (Serializable) fd);
  }

  public Map<String, Serializable> getFileDefinition(int index) {
    return getFilesDefinitionProp().get(index);
  }

  /**
   * Overwrites these four keys of the entry at index and keeps any others, such as messages or
   * failedFileInfos.
   */
  public void setFileDefinition(int index, String filename, long size, String kind, String status) {
    updateFileDefinition(index, fd -> {
      fd.put("filename", filename);
      fd.put("kind", kind);
      fd.put("size", size);
      fd.put("status", status);
    });
  }

  /**
   * The index must be within the stored list; writing the list back through setPropertyValue marks
   * the property changed on the document, and a save is still needed to persist it.
   */
  protected void updateFileDefinition(int index, Consumer<Map<String, Serializable>> consumer) {
    var fds = getFilesDefinitionProp();
    consumer.accept(fds.get(index));
    setFilesDefinitions(fds);
  }

  @Deprecated
  public void addFileDefinition(String filename, long size, String mimeType, String properties) {
    addFileDefinition(filename, size, UPLOAD_KIND.FILE.getValue(), mimeType, properties);
  }

  /**
   * Starts an empty list when none is stored; new entries begin as UPLOADING and are appended, so
   * the new entry's index equals the previous list size.
   */
  public void addFileDefinition(String filename, long size, String kind, String mimeType, String properties) {
    List<Map<String, Serializable>> fd = getFilesDefinitionProp();
    if (fd == null) {
      fd = new ArrayList<>();
    }
    Map<String, Serializable> fileDefinition = new HashMap<>();
    fileDefinition.put("filename", filename);
    fileDefinition.put("properties", properties);
    fileDefinition.put("size", size);
    fileDefinition.put("kind", kind);
    fileDefinition.put("status", FILE_STATUS.UPLOADING.name());
    fileDefinition.put("mime-type", mimeType);
    fd.add(fileDefinition);
    setFilesDefinitions(fd);
  }

  /**
   * Finds the folder entry whose bucket path is the parent of the file's path and expects it to
   * hold a failedFileInfos list. "add" inserts the file's JSON form only if absent, "remove" drops
   * it, and any other mode writes the list back unchanged.
   */
  public void updateFailedFilesInFolder(FileInfo fileInfo, String mode) {
    var fds = getFilesDefinition();

    int index = getIndexByBucketName(fileInfo.getPath(), fds);
    var failedFileInfos = (List<String>) fds.get(index).get("failedFileInfos");
    switch (mode) {
      case "add": {
        if (!failedFileInfos.contains(fileInfo.toJson())) {
          failedFileInfos.add(fileInfo.toJson());
        }
        break;
      }
      case "remove": {
        failedFileInfos.remove(fileInfo.toJson());
        break;
      }
    }

    updateFileDefinition(index, fd -> fd.put("failedFileInfos", (Serializable) failedFileInfos));
  }

  protected CoreSession getSession() {
    return doc.getCoreSession();
  }

  protected void setPropertyValue(String xpath, Serializable value) {
    getDocument().setPropertyValue(xpath, value);
  }

  /**
   * Marks the entry as ERROR and replaces its message.
   */
  public void addError(int index, String message) {
    updateFileDefinition(index, fd -> {
      fd.put("status", FILE_STATUS.ERROR.name());
      addMessages(fd, message);
    });
  }

  /**
   * Looks up the entry by kind and filename; an unmatched name gives index -1.
   */
  public void addError(String name, UPLOAD_KIND kind, String message) {
    int index = getFileIndexBy(name, kind);
    addError(index, message);
  }

  /**
   * A file inside an uploaded folder is recorded on its root folder's entry rather than on its
   * own.
   */
  public void addError(FileInfo fileInfo, String message) {
    if (!fileInfo.isUnderFolder()) {
      addError(fileInfo.getName(), UPLOAD_KIND.FILE, message);
    } else {
      addError(fileInfo.getRoot(), UPLOAD_KIND.FOLDER, message);
    }
  }

  public void addWarning(int index, String message) {
    updateFileDefinition(index, fd -> addMessages(fd, message));
  }

  public void addWarning(FileInfo fileInfo, String message) {
    int index;
    if (!fileInfo.isUnderFolder()) {
      index = getFileIndexBy(fileInfo.getName(), UPLOAD_KIND.FILE);
    } else {
      index = getFileIndexBy(fileInfo.getRoot(), UPLOAD_KIND.FOLDER);
    }
    addWarning(index, message);
  }

  /**
   * Stores one string, replacing any previous message, so only the latest warning or error is
   * kept.
   */
  protected void addMessages(Map<String, Serializable> fd, String message) {
    fd.put("messages", message);
  }

  /**
   * Records the created document's id and type and clears any earlier message.
   */
  public void markFileCompleted(int index, DocumentModel doc) {
    updateFileDefinition(index, fd -> {
      fd.put("status", FILE_STATUS.COMPLETED.name());
      fd.put("createdDocId", doc.getId());
      fd.put("createdDocType", doc.getType());
      fd.remove("messages");
    });
  }

  public void markFileCompleted(String name, UPLOAD_KIND kind, DocumentModel doc) {
    int index = getFileIndexBy(name, kind);
    updateFileDefinition(index, fd -> {
      fd.put("status", FILE_STATUS.COMPLETED.name());
      fd.put("createdDocId", doc.getId());
      fd.put("createdDocType", doc.getType());
      fd.remove("messages");
    });
  }

  /**
   * Acts only on top-level files; files under a folder are left to markFoldersCompleted through
   * their folder entry.
   */
  public void markFileCompleted(FileInfo fileInfo, DocumentModel doc) {
    if (!fileInfo.isUnderFolder()) {
      markFileCompleted(fileInfo.getName(), UPLOAD_KIND.FILE, doc);
    }
  }

  /**
   * Folder entries become COMPLETED only when their failedFileInfos list is empty; file entries
   * are left untouched.
   */
  public void markFoldersCompleted() {
    var filesDefinition = getFilesDefinition();
    int size = filesDefinition.size();
    for (int index = 0; index < size; index++) {
      List<String> failedFileInfos = (List<String>) filesDefinition.get(index).get("failedFileInfos");

      // The kind check runs first, so only folder entries need a failedFileInfos list.
      if (UPLOAD_KIND.FOLDER.getValue().equals(filesDefinition.get(index).get("kind")) && failedFileInfos.isEmpty()) {
        updateFileDefinition(index, fd -> {
          fd.put("status", FILE_STATUS.COMPLETED.name());
          fd.remove("messages");
        });
      }
    }
  }

  /**
   * Opens a session for the duration of the action and closes it afterwards through
   * try-with-resources.
   */
  protected void runInSession(Consumer<CoreSession> action) {
    try (CloseableCoreSession session = CoreInstance.openCoreSession(null)) {
      action.accept(session);
    }
  }

  protected DocumentModel save(CoreSession session, DocumentModel doc) {
    return session.saveDocument(doc);
  }

  /**
   * Reloads the instance with its last database revision
   *
   * @return the loaded transfer instance
   */
  public Transfer reload() {
    // Replaces the wrapped document with the stored revision; unsaved changes on the previous
    // instance are not carried over.
    return reload(getSession(), this.doc.getId());
  }

  /**
   * Reloads the instance with its last database revision
   *
   * @param session session to use to fetch the last document's revision
   * @param id      id of document
   * @return the loaded transfer instance
   */
  public Transfer reload(CoreSession session, String id) {
    this.doc = session.getDocument(new IdRef(id));
    return this;
  }

  public boolean isTrashed() {
    TrashService service = Framework.getService(TrashService.class);
    return service.isTrashed(doc.getCoreSession(), doc.getRef());
  }

  /**
   * Skips the transition when already pending; toFailed below does the same for "failed", while
   * toCompleted and toStarted always follow their transition.
   */
  public Transfer toPending() {
    if (getLifecycleState().equals("pending")) {
      return this;
    }

    return followTransition("to_pending");
  }

  public Transfer toFailed() {
    if (getLifecycleState().equals("failed")) {
      return this;
    }

    return followTransition("to_failed");
  }

  public Transfer toCompleted() {
    return followTransition("to_completed");
  }

  public Transfer toStarted() {
    return followTransition("to_started");
  }

  /**
   * Reloads after the transition so the wrapped document shows the new lifecycle state.
   */
  protected Transfer followTransition(String transition) {
    getDocument().followTransition(transition);
    return reload();
  }

  /**
   * Creates the document, commits the session, then reloads so this instance wraps the stored
   * document with its assigned id.
   */
  public Transfer create() {
    var newDoc = getSession().createDocument(doc);
    getSession().save();
    return this.reload(getSession(), newDoc.getId());
  }

  /**
   * Appends a granting entry to the ACL returned by getOrCreateACL, building an empty ACP when the
   * document has none, and sets the ACP back with overwrite enabled.
   */
  public void grantRight(String principalName, String permission) {
    ACP acp = doc.getACP();
    if (acp == null) {
      acp = new ACPImpl();
    }

    ACL acl = acp.getOrCreateACL();
    acl.add(new ACE(principalName, permission, true));

    doc.setACP(acp, true);
  }

  public void setAutoCompletion(boolean autoComplete) {
    setPropertyValue("ca:auto-complete", autoComplete);
  }

  public void setType(String type) {
    // Empty or unknown types fall back to UPLOAD; the value is stored lowercase, e.g. "Download"
    // is stored as "download".
    var transferType = Optional.ofNullable(TYPE.fromName(type)).orElse(TYPE.UPLOAD);
    setPropertyValue("ca:type", transferType.name().toLowerCase());
  }

  public TYPE getType() {
    String type = (String) getDocument().getPropertyValue("ca:type");
    return TYPE.fromName(type);
  }

  public boolean hasAutoCompletion() {
    return BooleanUtils.toBoolean((Boolean) getDocument().getPropertyValue("ca:auto-complete"));
  }

  /**
   * Entries in ERROR count as done, and an empty list gives true because allMatch holds on no
   * elements.
   */
  public boolean areAllTransferFilesUploaded() {
    var files = getFilesDefinition();
    return files.stream().allMatch(m -> FILE_STATUS.isCompleted((String) m.get("status")));
  }

  public boolean isInState(String state) {
    return getLifecycleState().equals(state);
  }


  public void setSyncing(boolean sync) {
    setPropertyValue("ca:syncing", sync);
  }

  public boolean isSyncing() {
    return BooleanUtils.toBoolean((Boolean) getDocument().getPropertyValue("ca:syncing"));
  }

  public boolean isCompleted() {
    return isInState("completed");
  }

  public boolean isPending() {
    return isInState("pending");
  }

  public boolean hasFoldersUploaded() {
    return getFilesDefinition().stream().anyMatch(this::isFolder);
  }

  /**
   * Requires the "started" lifecycle state and at least one entry.
   */
  public boolean canSync() {
    return isInState("started") && CollectionUtils.isNotEmpty(getFilesDefinition());
  }

  /**
   * File entries look up Aspera's status under "/<id>/<filename>" and take it, uppercased, only
   * when it is COMPLETED or ERROR, so running files keep their status. Folder entries become
   * COMPLETED only when the whole Aspera transfer is completed. Changes are written to the
   * document but not saved.
   */
  public Transfer update(AsperaTransfer asperaTransfer) {
    var transferFiles = getFilesDefinitionProp();
    Map<String, String> mapFileStatusesByName = asperaTransfer.getTransferredFilesStatuses();
    transferFiles.forEach(entry -> {
      if (!isFolder(entry)) {
        String name = String.format("/%s/%s", getId(), entry.get("filename"));
        String fileStatus = mapFileStatusesByName.get(name);
        if (FILE_STATUS.isCompleted(fileStatus)) {
          entry.put("status", fileStatus.toUpperCase());
        }
      } else if (asperaTransfer.isCompleted()) {
        entry.put("status", STATUS.COMPLETED.name());
      }
    });
    setFilesDefinitions(transferFiles);
    return this;
  }

  /**
   * "complete" lists every non-folder entry, "retry" only those in ERROR, and any other mode an
   * empty list; a missing size becomes 0 and the path is "/<id>/<filename>".
   */
  public List<FileInfo> getFileInfoList(String mode) {
    switch (mode) {
      case "complete": {
        return getFilesDefinition().stream().filter(m -> !isFolder(m)).map(m -> {
          String name = (String) m.get("filename");
          String path = String.format("/%s/%s", getId(), name);
          Long size = (Long) m.get("size");
          return new FileInfo(name, path, getTargetDocRef(), size != null ? size : 0);
        }).collect(Collectors.toList());
      }
      case "retry": {
        return getFilesDefinition().stream().filter(m -> !isFolder(m)).filter(this::isFileStatusError).map(m -> {
          String name = (String) m.get("filename");
          String path = String.format("/%s/%s", getId(), name);
          Long size = (Long) m.get("size");
          return new FileInfo(name, path, getTargetDocRef(), size != null ? size : 0);
        }).collect(Collectors.toList());
      }
      default: {
        return new ArrayList<>();
      }
    }
  }

  /**
   * "complete" opens a system session on the document's repository with the creator as user and
   * builds the list from Aspera's files through one of two helpers chosen by configuration.
   * "retry" collects the failed JSON entries stored on every entry, converts them, then adds the
   * failed top-level files; any other mode gives an empty list.
   */
  public List<FileInfo> getFileInfoListForFolder(AsperaTransfer asperaTransfer, String mode) {
    List<FileInfo> fileInfoList = new ArrayList<>();
    switch (mode) {
      case "complete": {
        try (CloseableCoreSession userSession = CoreInstance.openCoreSessionSystem(getDocument().getRepositoryName(),
            getCreator())) {
          if (isEmptyFolderCreationEnabled()) {
            log.trace(
                "Create empty folders is enabled. We will rely on the Aspera browse files Rest API to create the whole hierarchy.");
            fileInfoList = FolderUploadHelper.getFilesData(userSession, getId(), asperaTransfer.getFiles());
          } else {
            log.trace(
                "Create empty folders is disabled. We will rely on the Aspera ops transfer Rest API and the file's path to create the whole hierarchy.");
            fileInfoList = FolderUploadHelper.getFileInfos(userSession, getId(), asperaTransfer.getFiles());
          }
        }
        break;
      }
      case "retry": {
        List<String> fileInfos = new ArrayList<>();
        var fds = getFilesDefinition();
        for (int index = 0; index < fds.size(); index++) {
          // A top-level file entry may carry no failedFileInfos list.
          List<String> failedFileInfos = (List<String>) fds.get(index).get("failedFileInfos");
          if (failedFileInfos != null) {
            fileInfos.addAll(failedFileInfos);
          }
        }
        fileInfoList = FileInfo.convert(fileInfos);
        fileInfoList.addAll(getFileInfoList("retry"));
        break;
      }
    }
    return fileInfoList;
  }

  /**
   * True when no entry has ERROR status, including when there are no entries.
   */
  public Boolean hasNoError() {
    return getFilesDefinition().stream().allMatch(m -> !isFileStatusError(m));
  }

  private boolean isFileStatusError(Map<String, Serializable> fileProperties) {
    String fileStatus = (String) fileProperties.get("status");
    return FILE_STATUS.ERROR.name().equals(fileStatus);
  }

  /**
   * Returns the first entry matching both kind and filename, or -1; the index aligns with the
   * stored list.
   */
  public int getFileIndexBy(String name, UPLOAD_KIND kind) {
    var filesDefinition = getFilesDefinition();
    for (int index = 0; index < filesDefinition.size(); index++) {
      Map<String, Serializable> fileProperties = filesDefinition.get(index);
      if (kind.getValue().equals(fileProperties.get("kind")) && fileProperties.get("filename").equals(name)) {
        return index;
      }
    }
    return -1;
  }

  public Optional<Map<String, Serializable>> getFileBy(String name, UPLOAD_KIND kind) {
    return getFilesDefinition().stream()
                               .filter(m -> kind.getValue().equals(m.get("kind")) && m.get("filename").equals(name))
                               .findAny();
  }

  /**
   * Uses the same parent-path match as updateFailedFilesInFolder to find the folder containing the
   * given file path.
   */
  public Optional<Map<String, Serializable>> getFolderBy(String filepath) {
    var fds = getFilesDefinition();
    var index = getIndexByBucketName(filepath, fds);
    // no matching folder yields an empty result
    return Optional.ofNullable(index >= 0 ? fds.get(index) : null);
  }

  /**
   * Only folder entries are considered, and the first whose bucket path matches wins.
   */
  private int getIndexByBucketName(String filepath, List<Map<String, Serializable>> filesDefinition) {
    for (int index = 0; index < filesDefinition.size(); index++) {
      var fileProperties = filesDefinition.get(index);
      if (UPLOAD_KIND.FOLDER.getValue().equals(fileProperties.get("kind"))
          && isParent(new Path(filepath), fileProperties.get("bucket_filename"))) {
        return index;
      }
    }
    return -1;
  }

  /**
   * Keeps the first two segments of the file path and compares them to "/" plus the folder's
   * bucket name, e.g. "/abc/photos/sub/a.jpg" has four segments, removing two leaves
   * "/abc/photos", matching bucket name "abc/photos".
   */
  private boolean isParent(Path filepath, Serializable folderBucketName) {
    return filepath.removeLastSegments(filepath.segmentCount() - 2).toString().equals("/" + folderBucketName);
  }

  /**
   * An entry counts as a folder by its "folder" kind or by an "inode/directory" mime type.
   */
  protected boolean isFolder(Map<String, Serializable> fileProperties) {
    String mimeType = (String) fileProperties.get("mime-type");
    String fileKind = (String) fileProperties.get("kind");
    return UPLOAD_KIND.FOLDER.getValue().equals(fileKind) || "inode/directory".equals(mimeType);
  }

  public List<String> getFolders() {
    return getFilesDefinition().stream().filter(this::isFolder).map(m -> (String) m.get("filename")).collect(Collectors.toList());
  }

  public List<String> getFiles() {
    return getFilesDefinition().stream().filter(f -> !isFolder(f)).map(m -> (String) m.get("filename")).collect(Collectors.toList());
  }

  /**
   * Same "/<id>/" prefix used to build file paths in update and getFileInfoList.
   */
  public String getPath() {
    return "/" + getId() + "/";
  }

  /**
   * Enabled unless the framework property is set to something other than "true".
   */
  private boolean isEmptyFolderCreationEnabled() {
    return Boolean.parseBoolean(Framework.getProperties()
                                         .getProperty("aspera.upload.empty.folders.creation.enabled", "true"));
  }
}
