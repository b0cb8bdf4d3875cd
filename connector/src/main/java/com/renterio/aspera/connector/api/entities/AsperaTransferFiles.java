/*
 * Collects paths, skipping null and empty ones.
 */
package com.renterio.aspera.connector.api.entities;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class AsperaTransferFiles {

    /**
     * Starts empty and grows only through add.
     */
    protected List<String> paths = new ArrayList<>();

    public AsperaTransferFiles() {
    }

    public List<String> getPaths() {
        return paths;
    }

    public void add(String path) {
        if (StringUtils.isNotEmpty(path)) {
            paths.add(path);
        }
    }

    /**
     * Routes each path through add, so the same filter applies. The kept paths stay in input
     * order.
     */
    public void addAll(List<String> paths) {
        paths.forEach(this::add);
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this).append("paths", paths).toString();
    }
}
