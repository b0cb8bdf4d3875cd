/*
 * Jackson binds a listed item's path, basename, type and size into this holder, ignoring unknown
 * properties. getUploadType and getRoot interpret the type string through AsperaUploadFilter.Type.
 */
package com.renterio.aspera.connector.api.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.ToStringBuilder;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AsperaUploadItem {

    protected String path;

    protected String basename;

    protected String type;

    protected long size;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getBasename() {
        return basename;
    }

    public void setBasename(String basename) {
        this.basename = basename;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /**
     * Matches the type string case-insensitively against each constant's value and returns the
     * first match. A null or unknown type gives null.
     */
    public AsperaUploadFilter.Type getUploadType() {
        return Arrays.stream(AsperaUploadFilter.Type.values())
                     .filter(t -> t.value.equalsIgnoreCase(type))
                     .findFirst()
                     .orElse(null);
    }

    /**
     * Empty segments are dropped, so leading, trailing and doubled slashes don't count: "/a//b/"
     * splits to ["a", "b"].
     */
    public String getRoot() {
        List<String> levels = Arrays.stream(path.split("/"))
                                    .filter(n -> !n.isEmpty())
                                    .collect(Collectors.toList());
        // A path with no segment or one segment, such as "/" or "/a", has no root.
        if (levels.isEmpty() || levels.size() == 1) {
            return "";
        }

        // For example, "/a/b" typed as a directory gives "b", and "/a/b.txt" with any other type
        // gives "a".
        AsperaUploadFilter.Type type = AsperaUploadFilter.Type.fromValue(getType());
        // a directory uses the second path level, a file the first one
        return type == AsperaUploadFilter.Type.DIRECTORY ? levels.get(1) : levels.get(0);
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this).append("path", path)
                                        .append("basename", basename)
                                        .append("type", type)
                                        .append("size", size)
                                        .toString();
    }
}
