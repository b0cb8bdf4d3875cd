package org.renterio.ecm.restapi.server;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.renterio.ecm.core.api.Blob;
import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.core.io.marshallers.json.EntityJsonReader;
import org.renterio.ecm.core.io.marshallers.json.enrichers.AbstractJsonEnricher;
import org.renterio.runtime.api.Framework;
import org.w3c.dom.Element;

/**
 * Platform stand-in: reads request bodies with the marshallers that components register, and
 * writes documents, lists of documents (with the enrichers named in the request header
 * "enrichers-document") and blobs.
 */
@Provider
@Consumes(MediaType.APPLICATION_JSON)
@Produces({ MediaType.APPLICATION_JSON, MediaType.WILDCARD })
public class JsonProvider implements MessageBodyReader<Object>, MessageBodyWriter<Object> {

    public static final String ENRICHERS_HEADER = "enrichers-document";

    private static Map<Class<?>, EntityJsonReader<?>> readers;

    private static Map<String, AbstractJsonEnricher<DocumentModel>> enrichers;

    protected final ObjectMapper mapper = new ObjectMapper();

    @Context
    protected HttpHeaders requestHeaders;

    protected static synchronized void loadMarshallers() {
        if (readers != null) {
            return;
        }
        readers = new HashMap<>();
        enrichers = new HashMap<>();
        for (Element marshaller : Framework.getExtensions("marshallers")) {
            Object instance = Framework.newInstance(marshaller.getAttribute("class"));
            if (instance instanceof EntityJsonReader) {
                readers.put(((EntityJsonReader<?>) instance).getEntityClass(), (EntityJsonReader<?>) instance);
            } else {
                enrichers.put(((AbstractJsonEnricher<DocumentModel>) instance).getName(),
                        (AbstractJsonEnricher<DocumentModel>) instance);
            }
        }
    }

    @Override
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        loadMarshallers();
        return readers.containsKey(type);
    }

    @Override
    public Object readFrom(Class<Object> type, Type genericType, Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException {
        return readers.get(type).read(mapper.readTree(entityStream));
    }

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return DocumentModel.class.isAssignableFrom(type) || List.class.isAssignableFrom(type)
                || Blob.class.isAssignableFrom(type) || Map.class.isAssignableFrom(type);
    }

    @Override
    public void writeTo(Object entity, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, Object> httpHeaders, OutputStream out) throws IOException, WebApplicationException {
        if (entity instanceof Blob) {
            out.write(((Blob) entity).getByteArray());
            return;
        }
        loadMarshallers();
        try (JsonGenerator jg = mapper.getFactory().createGenerator(out)) {
            if (entity instanceof DocumentModel) {
                writeDocument(jg, (DocumentModel) entity);
            } else if (entity instanceof Map) {
                jg.writeObject(entity);
            } else {
                jg.writeStartObject();
                jg.writeStringField("entity-type", "documents");
                jg.writeArrayFieldStart("entries");
                for (Object doc : (List<?>) entity) {
                    writeDocument(jg, (DocumentModel) doc);
                }
                jg.writeEndArray();
                jg.writeEndObject();
            }
        }
    }

    protected void writeDocument(JsonGenerator jg, DocumentModel doc) throws IOException {
        jg.writeStartObject();
        jg.writeStringField("entity-type", "document");
        jg.writeStringField("repository", doc.getRepositoryName());
        jg.writeStringField("uid", doc.getId());
        jg.writeStringField("path", doc.getPathAsString());
        jg.writeStringField("type", doc.getType());
        jg.writeStringField("state", doc.getCurrentLifeCycleState());
        jg.writeStringField("title", doc.getTitle());
        Map<String, Object> properties = new LinkedHashMap<>();
        for (String schema : doc.getSchemas()) {
            doc.getProperties(schema).forEach((k, v) -> properties.put(k, toJson(v)));
        }
        jg.writeObjectField("properties", properties);
        jg.writeObjectFieldStart("contextParameters");
        String names = requestHeaders == null ? null : requestHeaders.getHeaderString(ENRICHERS_HEADER);
        if (names != null) {
            for (String name : names.split(",")) {
                AbstractJsonEnricher<DocumentModel> enricher = enrichers.get(name.trim());
                if (enricher != null) {
                    enricher.write(jg, doc);
                }
            }
        }
        jg.writeEndObject();
        jg.writeEndObject();
    }

    /** A property value as JSON: blobs by their name, type, length and digest, dates in ISO. */
    protected Object toJson(Object value) {
        if (value instanceof Blob) {
            Blob blob = (Blob) value;
            Map<String, Serializable> map = new LinkedHashMap<>();
            map.put("name", blob.getFilename());
            map.put("mime-type", blob.getMimeType());
            map.put("length", blob.getLength());
            map.put("digest", blob.getDigest());
            return map;
        } else if (value instanceof Calendar) {
            return ((Calendar) value).toInstant().toString();
        }
        return value;
    }
}
