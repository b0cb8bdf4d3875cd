/*
 * Turns the files reported for an Aspera transfer into FileInfo entries that each carry the
 * repository document the file belongs under. getFilesData relies on AsperaService.createFolders
 * and matches each file to a created folder by location. getFileInfos builds a TreeNode tree from
 * the file paths, creates the folder documents through automation, saves the session and maps each
 * leaf to its parent ref. getFoldersRoot browses the Aspera node breadth-first for the transfer's
 * directory tree, and the blob helpers write an empty blob and reduce blob keys to their bare
 * form.
 */
package com.renterio.aspera.connector.helpers;

import com.renterio.aspera.connector.adapter.Transfer;
import com.renterio.aspera.connector.api.FileInfo;
import com.renterio.aspera.connector.api.entities.AsperaFilesBrowseResult;
import com.renterio.aspera.connector.api.entities.AsperaTransferEntity;
import com.renterio.aspera.connector.api.entities.AsperaUploadFilter;
import com.renterio.aspera.connector.api.entities.AsperaUploadItem;
import com.renterio.aspera.connector.service.AsperaNodeService;
import com.renterio.aspera.connector.service.AsperaService;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.renterio.ecm.automation.AutomationService;
import org.renterio.ecm.automation.OperationContext;
import org.renterio.ecm.automation.OperationException;
import org.renterio.ecm.core.api.Blob;
import org.renterio.ecm.core.api.Blobs;
import org.renterio.ecm.core.api.CoreSession;
import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.core.api.DocumentRef;
import org.renterio.ecm.core.api.IdRef;
import org.renterio.ecm.core.api.RenterioException;
import org.renterio.ecm.core.blob.BlobManager;
import org.renterio.ecm.core.blob.BlobProvider;
import org.renterio.ecm.core.blob.ManagedBlob;
import org.renterio.runtime.api.Framework;

public class FolderUploadHelper {

    private static final Logger log = LogManager.getLogger(FolderUploadHelper.class);

    /**
     * File name given to the empty blob that getEmptyBlobKey writes.
     */
    public static final String EMPTY_BLOB_NAME = ".Aspera_EmptyFile";

    /**
     * Returns an empty list for a completed transfer without creating folders; otherwise it yields
     * one FileInfo per file kept by getFilesHierarchy.
     */
    public static List<FileInfo> getFilesData(CoreSession session, String transferId,
                                              List<AsperaTransferEntity.AsperaFile> files) {
        DocumentModel doc = session.getDocument(new IdRef(transferId));
        final Transfer transfer = doc.getAdapter(Transfer.class);
        if (transfer.isCompleted()) {
            log.debug("Transfer={} is already completed", transferId);
            return Collections.emptyList();
        }
        return getFilesHierarchy(session, transfer, files).entrySet().stream()
                .map(e -> FolderUploadHelper.convert(transfer, e.getKey(), e.getValue()))
                .collect(Collectors.toList());
    }

    /**
     * Unlike getFilesData, this path creates folder documents and saves the session as a side
     * effect, through getFilesStructure.
     */
    public static List<FileInfo> getFileInfos(CoreSession session, String transferId,
                                              List<AsperaTransferEntity.AsperaFile> files) {
        Map<TreeNode, DocumentRef> filesHierarchy = getFilesStructure(session, transferId, files);
        return filesHierarchy.entrySet().stream()
                .map(e -> FolderUploadHelper.convert(transferId, e.getKey(), e.getValue()))
                .collect(Collectors.toList());
    }

    protected static Map<AsperaTransferEntity.AsperaFile, DocumentRef> getFilesHierarchy(
            CoreSession session, Transfer transfer, List<AsperaTransferEntity.AsperaFile> files) {
        AsperaService asperaService = Framework.getService(AsperaService.class);
        // Folders are created before the empty check, so a transfer with no files still gets its
        // folder documents.
        Map<String, DocumentModel> documentModelByFolderPath = asperaService.createFolders(session, transfer, true);
        if (files.isEmpty()) {
            log.debug("Transfer={} has no files", transfer.getId());
            return Collections.emptyMap();
        }
        Map<AsperaTransferEntity.AsperaFile, DocumentRef> mapParentByFile = new HashMap<>();
        List<String> transferFolders = transfer.getFolders();
        List<String> transferFiles = transfer.getFiles();
        // Only completed files are kept, and only when the file name is listed in the transfer's
        // files or the file's root is listed in its folders. A file whose parent cannot be found
        // is stored with a null ref, which HashMap allows.
        files.stream()
                .filter(file -> file.isCompleted()
                        && (transferFiles.contains(file.getName()) || transferFolders.contains(file.getRoot())))
                .forEach(file -> {
                    DocumentRef documentRef = findParent(documentModelByFolderPath, file);
                    mapParentByFile.put(file, documentRef);
                });
        return mapParentByFile;
    }

    /**
     * Builds the folder tree breadth-first: items are polled from the head of the queue and newly
     * found directories are appended to its tail. Each browse asks only for DIRECTORY entries.
     * Children are kept only when their root is one of the transfer's folders, and each is indexed
     * by path so that its own browse can find its node.
     */
    public static TreeNode getFoldersRoot(Transfer transfer) {
        AsperaNodeService asperaNodeService = Framework.getService(AsperaNodeService.class);
        List<AsperaUploadFilter.Type> types = Collections.singletonList(AsperaUploadFilter.Type.DIRECTORY);
        List<String> transferFolders = transfer.getFolders();
        LinkedList<AsperaUploadItem> folders = new LinkedList<>();
        AsperaUploadItem item = new AsperaUploadItem();
        String transferPath = transfer.getPath();
        item.setPath(transferPath);
        folders.add(item);
        TreeNode root = new TreeNode(null, transfer.getId(), transferPath, false, 0L);
        Map<String, TreeNode> folderByPath = new HashMap<>();
        folderByPath.put(transferPath, root);
        int loop = 0;
        while (!folders.isEmpty()) {
            // The counter is checked before each poll, so the IllegalStateException is thrown on
            // the millionth iteration rather than the loop running without bound.
            if (++loop == 1000000) { //NOSONAR this is about loop limitation -- 1M means a lot of folders
                throw new IllegalStateException("Getting Aspera folders exceeds loop limitation");
            }
            AsperaUploadItem asperaUploadItem = folders.poll();
            TreeNode parent = folderByPath.get(asperaUploadItem.getPath());
            if (parent == null) {
                parent = new TreeNode(parent, asperaUploadItem.getBasename(), asperaUploadItem.getPath(), true,
                        asperaUploadItem.getSize());
                folderByPath.put(transferPath, parent);
            }
            List<AsperaFilesBrowseResult> result = asperaNodeService.browseAsperaFiles(
                    asperaUploadItem.getPath(), types);
            List<AsperaUploadItem> uploadItems = result.stream()
                    .flatMap(a -> a.getItems().stream())
                    .filter(i -> transferFolders.contains(i.getRoot()))
                    .collect(Collectors.toList());
            for (AsperaUploadItem uploadItem : uploadItems) {
                TreeNode child = new TreeNode(parent, uploadItem.getBasename(), uploadItem.getPath(), true,
                        uploadItem.getSize());
                folderByPath.put(uploadItem.getPath(), child);
            }
            // Kept children are queued after their nodes are indexed, so when one is polled later
            // its parent lookup finds it.
            folders.addAll(uploadItems);
        }
        return root;
    }

    /**
     * Both early exits return before any document is created or the session is saved.
     */
    protected static Map<TreeNode, DocumentRef> getFilesStructure(
            CoreSession session, String transferId, List<AsperaTransferEntity.AsperaFile> files) {
        DocumentModel doc = session.getDocument(new IdRef(transferId));
        final Transfer transfer = doc.getAdapter(Transfer.class);
        if (transfer.isCompleted()) {
            log.debug("Transfer={} is already completed", transferId);
            return Collections.emptyMap();
        }
        if (files.isEmpty()) {
            log.debug("Transfer={} has no files", transferId);
            return Collections.emptyMap();
        }
        // Builds the full tree in memory first. createNodeDocuments then walks it once, so folders
        // shared by several files are created once.
        TreeNode transferNode = toRootNode(transfer, files);
        Map<TreeNode, DocumentRef> parentByFile = new HashMap<>();
        AutomationService automationService = Framework.getService(AutomationService.class);
        // Try-with-resources closes the operation context; an OperationException from any folder
        // creation is rethrown unchecked and skips the save.
        try (OperationContext operationContext = new OperationContext(session)) {
            createNodeDocuments(automationService, operationContext, transferNode, transfer.getTargetDoc(), parentByFile);
        } catch (OperationException e) {
            throw new RenterioException(e);
        }
        // Saves only after every folder in the tree has been created.
        session.save();
        return parentByFile;
    }

    /**
     * Depth-first. A leaf maps to its parent's ref, and the root reuses the target document. Every
     * other inner node becomes a folder through FileManager.CreateFolder with overwrite set,
     * titled by the node name. If no file passed the filter, the root has no children and nothing
     * is mapped.
     */
    protected static void createNodeDocuments(AutomationService automationService, OperationContext operationContext,
                                              TreeNode node, DocumentModel parent, Map<TreeNode, DocumentRef> parentByFile) throws OperationException {

        // A root with no children is not treated as a leaf here. It falls through and loops over
        // zero children, so nothing is mapped.
        if (node.isLeaf() && !node.isRoot()) {
            parentByFile.put(node, parent.getRef());
            return;
        }
        DocumentModel folder = parent;
        if (!node.isRoot()) {
            // The parent document is set as input so that CreateFolder creates the new folder
            // under it. The shared context is reset before each call, which keeps recursion on one
            // context correct.
            operationContext.setInput(folder);
            Map<String, Serializable> params = new HashMap<>();
            params.put("title", node.name);
            params.put("overwrite", true);
            folder = (DocumentModel) automationService.run(operationContext, "FileManager.CreateFolder", params);
        }
        for (TreeNode child : node.children) {
            createNodeDocuments(automationService, operationContext, child, folder, parentByFile);
        }
    }

    /**
     * Walks each kept file's path segments from the root, reusing a child of the same name or
     * creating it; the constructor attaches new nodes to their parent. A node created on the way
     * takes the path and size of the file that created it. A second file with the same segments
     * adds nothing.
     */
    protected static TreeNode toRootNode(Transfer transfer, List<AsperaTransferEntity.AsperaFile> files) {
        TreeNode root = new TreeNode(transfer.getId());
        List<String> transferFolders = transfer.getFolders();
        List<String> transferFiles = transfer.getFiles();
        files
                .stream()
                .filter(file -> file.isCompleted()
                        && (transferFiles.contains(file.getName()) || transferFolders.contains(file.getRoot())))
                .forEach(file -> {
                    TreeNode parent = root;
                    List<String> nodeNames = getFileHierarchy(transfer, file);
                    // For example, "/T1/photos/a.jpg" in transfer "T1" yields [photos, a.jpg], so
                    // underFolder is true. A bare "/T1/a.jpg" yields [a.jpg] and false.
                    boolean underFolder = nodeNames.size() > 1;
                    for (String name : nodeNames) {
                        TreeNode node = parent.getChild(name);
                        if (node == null) {
                            node = new TreeNode(parent, name, file.getPath(), underFolder, file.getSize());
                        }
                        parent = node;
                    }
                });
        return root;
    }

    /**
     * Splits on "/" and drops empty segments and every segment equal to the transfer id, wherever
     * it appears.
     */
    public static List<String> getFileHierarchy(Transfer transfer, AsperaTransferEntity.AsperaFile file) {
        return Arrays.stream(file.getPath().split("/"))
                .filter(path -> !path.isEmpty() && !path.equals(transfer.getId()))
                .collect(Collectors.toList());
    }

    /**
     * An exact key match is tried first. Otherwise locations are compared segment by segment with
     * empty segments dropped, so "/a/b/" matches the key "a/b". Returns null, after logging an
     * error, when nothing matches.
     */
    public static DocumentRef findParent(Map<String, DocumentModel> documentModelByFolderPath,
                                         AsperaTransferEntity.AsperaFile file) {
        DocumentModel documentModel = documentModelByFolderPath.get(file.getLocation());
        if (documentModel != null) {
            return documentModel.getRef();
        }
        // Compare path levels, ignoring empty segments
        List<String> fileLevels = Arrays.stream(file.getLocation().split("/"))
                .filter(f -> !f.isEmpty())
                .collect(Collectors.toList());
        // Linear scan over all created folders; only used when the direct lookup misses.
        for (Map.Entry<String, DocumentModel> entry : documentModelByFolderPath.entrySet()) {
            List<String> folderLevels = Arrays.stream(entry.getKey().split("/"))
                    .filter(f -> !f.isEmpty())
                    .collect(Collectors.toList());
            // The levels are compared in order, so "a/b" does not match "b/a".
            if (folderLevels.equals(fileLevels)) {
                return entry.getValue().getRef();
            }
        }
        log.error("No destination found for the file with path {}, available parents are {}",
                file.getPath(), documentModelByFolderPath.keySet());
        return null;
    }

    /**
     * Writes an empty blob to the blob provider and returns its key.
     *
     * @see ManagedBlob#getKey()
     */
    public static String getEmptyBlobKey() {
        BlobManager blobManager = Framework.getService(BlobManager.class);
        Map<String, BlobProvider> blobProviders = blobManager.getBlobProviders();
        // Fails fast when no provider is registered, before any provider is looked up by id.
        if (blobProviders.isEmpty()) {
            throw new RenterioException("There is no blob provider defined!");
        }
        try {
            // The provider id depends only on test mode: "test" when it is set, "default"
            // otherwise.
            String providerId = Framework.isTestModeSet() ? "test" : "default";
            BlobProvider blobProvider = blobManager.getBlobProvider(providerId);
            Blob blob = Blobs.createBlob("", null, null, EMPTY_BLOB_NAME);
            // The key returned by writeBlob goes through the same stripping as document blob keys,
            // so both can be compared directly.
            return getBlobKey(blobProvider.writeBlob(blob));
        } catch (IOException e) {
            throw new RenterioException(e);
        }
    }

    /**
     * Returns "" when the property holds no blob; a non-ManagedBlob value fails the cast.
     */
    public static String getBlobKey(DocumentModel document, String xPath) {
        ManagedBlob blob = (ManagedBlob) document.getPropertyValue(xPath);
        if (blob == null) {
            return "";
        }
        return getBlobKey(blob.getKey());
    }

    /**
     * Drops everything up to and including the first ':', then everything from the first '@'. For
     * example, "prov:abc@v1" becomes "abc" and "abc" stays "abc".
     */
    protected static String getBlobKey(String key) {
        int colon = key.indexOf(':');
        if (colon >= 0) {
            key = key.substring(colon + 1);
        }
        // remove version suffix
        int ver = key.indexOf('@');
        if (ver >= 0) {
            key = key.substring(0, ver);
        }
        return key;
    }

    /**
     * Copies the node's name, path, size and underFolder flag into the FileInfo, with the ref of
     * the folder it was mapped to.
     */
    protected static FileInfo convert(String transferId, TreeNode treeNode, DocumentRef parent) {
        return new FileInfo(treeNode.getName(), treeNode.getPath(), parent, treeNode.getSize(),
                treeNode.isUnderFolder());
    }

    /**
     * Recomputes the segments to derive underFolder with the same rule as toRootNode, that is,
     * more than one segment.
     */
    protected static FileInfo convert(Transfer transfer, AsperaTransferEntity.AsperaFile file, DocumentRef documentRef) {
        List<String> nodeNames = FolderUploadHelper.getFileHierarchy(transfer, file);
        boolean underFolder = nodeNames.size() > 1;
        return new FileInfo(file.getName(), file.getPath(), documentRef, file.getSize(), underFolder);
    }

    /**
     * Tree node for a folder or file. Identity is the name plus the parent chain, so path, size
     * and underFolder play no part in equality or hashing.
     */
    public static class TreeNode {

        protected String name;
        protected String path;
        protected TreeNode parent;
        protected boolean underFolder;
        protected long size;
        /**
         * Because equality is by name and parent, siblings with the same name collapse into one
         * entry of this set. getChildren returns this live set.
         */
        protected Set<TreeNode> children = new HashSet<>();

        protected TreeNode(TreeNode parent, String name, String path, boolean underFolder, long size) {
            this.parent = parent;
            this.name = name;
            this.path = path;
            if (null != this.parent) {
                // Only name and parent feed hashCode, and both are set before the node is added to
                // its parent's set. The entry therefore hashes correctly even though size and
                // underFolder are assigned afterwards.
                this.parent.children.add(this);
            }
            this.underFolder = underFolder;
            this.size = size;
        }

        protected TreeNode(String name) {
            this(null, name, null, false, 0);
        }

        public String getName() {
            return name;
        }

        public TreeNode getParent() {
            return parent;
        }

        public Set<TreeNode> getChildren() {
            return children;
        }

        public boolean isUnderFolder() {
            return underFolder;
        }

        public boolean isRoot() {
            return parent == null;
        }

        public boolean isLeaf() {
            return children.isEmpty();
        }

        public TreeNode getChild(String name) {
            return children.stream().filter(child -> child.name.equals(name)).findFirst().orElse(null);
        }

        public long getSize() {
            return size;
        }

        public String getPath() {
            return path;
        }

        /**
         * The parent comparison recurses up through the ancestors, so two nodes are equal only
         * when their whole name chains up to the root match.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            TreeNode node = (TreeNode) o;

            return new EqualsBuilder()
                    .append(name, node.name)
                    .append(parent, node.parent)
                    .isEquals();
        }

        /**
         * Consistent with equals: it hashes the name and, recursively, the parent. The cost grows
         * with depth, and renaming a node after it is placed in a set or map key breaks lookups.
         */
        @Override
        public int hashCode() {
            return new HashCodeBuilder(17, 37)
                    .append(name)
                    .append(parent)
                    .toHashCode();
        }

    }

    /**
     * Static helper only; the private constructor prevents instances.
     */
    private FolderUploadHelper() {
    }

}
