/*
 * Keeps a path as a leading-slash flag plus its non-empty segments, so "/a//b/" prints as "/a/b".
 */
package org.renterio.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the host's path: segments separated by "/", absolute when it starts with "/".
 * Instances are immutable.
 */
public class Path {

    protected final boolean absolute;

    protected final List<String> segments;

    public Path(String path) {
        this(path.startsWith("/"), split(path));
    }

    protected Path(boolean absolute, List<String> segments) {
        this.absolute = absolute;
        this.segments = segments;
    }

    protected static List<String> split(String path) {
        List<String> result = new ArrayList<>(Arrays.asList(path.split("/")));
        result.removeIf(String::isEmpty);
        return result;
    }

    public int segmentCount() {
        return segments.size();
    }

    /** The path without its first count segments, which is relative. */
    public Path removeFirstSegments(int count) {
        return new Path(false, new ArrayList<>(segments.subList(Math.min(Math.max(count, 0), segments.size()), segments.size())));
    }

    public Path removeLastSegments(int count) {
        return new Path(absolute, new ArrayList<>(segments.subList(0, segments.size() - Math.min(Math.max(count, 0), segments.size()))));
    }

    public Path append(String tail) {
        List<String> result = new ArrayList<>(segments);
        result.addAll(split(tail));
        return new Path(absolute, result);
    }

    @Override
    public String toString() {
        return (absolute ? "/" : "") + String.join("/", segments);
    }
}
