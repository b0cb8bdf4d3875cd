/*
 * Holds a file's name, path, parent document reference, size and an under-folder flag, and moves
 * it to and from JSON strings. toJson writes an instance with a plain ObjectMapper. convert turns
 * a list of such strings back into instances through getInstance and FileInfoDeserializer, which
 * rebuilds the parent as a PathRef or IdRef from its "value" field. getRoot derives a folder level
 * from the path, but only for under-folder entries.
 */
package com.renterio.aspera.connector.api;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.renterio.ecm.core.api.DocumentRef;
import org.renterio.ecm.core.api.IdRef;
import org.renterio.ecm.core.api.RenterioException;
import org.renterio.ecm.core.api.PathRef;

public class FileInfo implements Serializable{

    protected String name;

    protected String path;

    protected DocumentRef parent;

    protected long size;

    /**
     * The four-argument constructor sets this to false, and while it is false getRoot returns
     * null.
     */
    protected boolean underFolder;

    public FileInfo(String name, String path, DocumentRef parent, long size) {
        this(name, path, parent, size, false);
    }

    public FileInfo(String name, String path, DocumentRef parent, long size,
                    boolean underFolder) {
        this.name = name;
        this.path = path;
        this.parent = parent;
        this.size = size;
        this.underFolder = underFolder;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public DocumentRef getParent() {
        return parent;
    }

    public long getSize() {
        return size;
    }

    public boolean isUnderFolder() {
        return underFolder;
    }

    /**
     * Drops one leading slash and takes the second level. For example, "/docs/report/a.txt" splits
     * to ["docs", "report", "a.txt"] and gives "report", and so does "docs/report/a.txt".
     */
    public String getRoot() {
        if (!underFolder ) {
            return null;
        }
        // the root is the second path level
        String filePath = path.startsWith("/") ? path.substring(1) : path;
        String[] nodes = filePath.split("/");
        return nodes[1];
    }

    /**
     * Only path and underFolder appear here; name, size and parent are left out.
     */
    @Override
    public String toString() {
        return new ToStringBuilder(this).append("path", path).append(
                "underFolder",
                underFolder).toString();
    }

    /**
     * Jackson serializes through the public getters, so the output includes a "root" property. The
     * parent is written as an object, and FileInfoDeserializer reads its "value" field. JSON
     * errors are rethrown as RenterioException.
     */
    public String toJson() {
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            throw new RenterioException(e);
        }
    }

    /**
     * FileInfo has no no-arg constructor, so the mapper needs FileInfoDeserializer registered to
     * build instances. A new mapper and module are made on each call, and an IOException from bad
     * JSON is rethrown as RenterioException.
     */
    private static FileInfo getInstance(String fileInfoStr) {
        ObjectMapper mapper = new ObjectMapper();
        SimpleModule module = new SimpleModule();
        module.addDeserializer(FileInfo.class, new FileInfoDeserializer());
        mapper.registerModule(module);
        try {
            return mapper.readValue(fileInfoStr, FileInfo.class);
        } catch (IOException e) {
            throw new RenterioException(e);
        }
    }

    /**
     * Order is preserved. A single malformed string fails the whole conversion with a
     * RenterioException.
     */
    public static List<FileInfo> convert(List<String> fileInfoList) {
        return fileInfoList.stream().map(FileInfo::getInstance).collect(
                Collectors.toList());
    }

    /**
     * Reads the fields that toJson writes: name, path, parent.value, size and underFolder. The
     * derived "root" property is not read back.
     */
    public static class FileInfoDeserializer extends StdDeserializer<FileInfo> {

        public FileInfoDeserializer() {
            this(null);
        }

        public FileInfoDeserializer(Class<?> vc) {
            super(vc);
        }

        @Override
        public FileInfo deserialize(JsonParser jp,
                DeserializationContext ctxt) throws IOException {
            JsonNode node = jp.getCodec().readTree(jp);
            String name = node.get("name").asText();
            String path = node.get("path").asText();
            // A value starting with "/" is a path, any other an id. A JSON null parent still yields
            // a reference, so getParent never returns null on a deserialized instance.
            String parentValue =
                    !node.get("parent").isNull() ? node.get("parent").get(
                            "value").asText() : "";
            // For example, the value "/ws/docs" becomes a PathRef and "abc123" becomes an IdRef.
            DocumentRef parent = parentValue.startsWith("/") ? new PathRef(parentValue) : new IdRef(parentValue);
            // asLong(0) falls back to 0 for a size that can't be read as a number. asBoolean below
            // gives false for a value that can't be read as a boolean.
            long size = node.get("size").asLong(0);
            boolean underFolder = node.get("underFolder").asBoolean();
            return new FileInfo(name, path, parent, size, underFolder);
        }
    }
}
