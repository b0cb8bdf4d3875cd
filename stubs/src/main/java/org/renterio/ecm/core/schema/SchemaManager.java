package org.renterio.ecm.core.schema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.renterio.ecm.core.schema.types.Field;
import org.renterio.ecm.core.schema.types.Schema;
import org.renterio.runtime.api.Framework;
import org.w3c.dom.Element;

/**
 * Stand-in for the host's schema and type registry: schemas, document types and their life cycles,
 * from the "schemas", "doctypes" and "lifecycles" extension points.
 */
public class SchemaManager {

    protected final Map<String, Schema> schemas = new HashMap<>();

    protected final Map<String, DocumentType> types = new HashMap<>();

    public SchemaManager() {
        for (Element element : Framework.getExtensions("schemas")) {
            Schema schema = new Schema(element.getAttribute("name"), element.getAttribute("prefix"));
            for (Element fieldElement : Framework.children(element)) {
                Field field = newField(schema, fieldElement);
                // Only one level of sub-fields is read. Elements nested deeper than that are
                // ignored, unlike schemas in the host, which can nest complex fields further.
                Framework.children(fieldElement).forEach(sub -> field.getFields().add(newField(schema, sub)));
                schema.getFields().put(field.getName(), field);
            }
            schemas.put(schema.getName(), schema);
        }
        Map<String, LifeCycle> lifeCycles = new HashMap<>();
        for (Element element : Framework.getExtensions("lifecycles")) {
            LifeCycle lifeCycle = new LifeCycle(element.getAttribute("initial"));
            Framework.children(element)
                     .forEach(t -> lifeCycle.transitions.put(t.getAttribute("name"), t.getAttribute("to")));
            lifeCycles.put(element.getAttribute("name"), lifeCycle);
        }
        for (Element element : Framework.getExtensions("doctypes")) {
            DocumentType type = new DocumentType(element.getAttribute("name"),
                    Boolean.parseBoolean(element.getAttribute("folderish")),
                    lifeCycles.get(element.getAttribute("lifecycle")));
            Framework.children(element).forEach(s -> type.schemas.add(s.getAttribute("name")));
            types.put(type.name, type);
        }
    }

    protected Field newField(Schema schema, Element element) {
        return new Field(schema, element.getAttribute("name"), Boolean.parseBoolean(element.getAttribute("list")));
    }

    public Schema getSchema(String name) {
        return schemas.get(name);
    }

    public DocumentType getDocumentType(String name) {
        return types.get(name);
    }

    /** The field named "prefix:name" (or "schema:name"), null when no schema declares it. */
    public Field getField(String xpath) {
        int colon = xpath.indexOf(':');
        if (colon < 0) {
            return null;
        }
        String prefix = xpath.substring(0, colon);
        for (Schema schema : schemas.values()) {
            if (schema.getPrefix().equals(prefix) || schema.getName().equals(prefix)) {
                return schema.getFields().get(xpath.substring(colon + 1));
            }
        }
        return null;
    }

    /** A document type: its schemas, whether it holds children, its life cycle (may be null). */
    public static class DocumentType {

        public final String name;

        public final boolean folderish;

        public final List<String> schemas = new ArrayList<>();

        public final LifeCycle lifeCycle;

        public DocumentType(String name, boolean folderish, LifeCycle lifeCycle) {
            this.name = name;
            this.folderish = folderish;
            this.lifeCycle = lifeCycle;
        }
    }

    /** A life cycle: its initial state and the state each transition leads to. */
    public static class LifeCycle {

        public final String initial;

        public final Map<String, String> transitions = new HashMap<>();

        public LifeCycle(String initial) {
            this.initial = initial;
        }
    }
}
