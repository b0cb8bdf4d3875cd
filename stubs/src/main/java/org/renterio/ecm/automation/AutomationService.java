/*
 * Runs single operations only, by the id of those the operations extension point lists. The host
 * service also runs chains and converts params through its registered type adapters, which this
 * stub does not do: convert here accepts only the types it names and throws for any other.
 */
package org.renterio.ecm.automation;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.renterio.ecm.automation.core.annotations.Context;
import org.renterio.ecm.automation.core.annotations.Operation;
import org.renterio.ecm.automation.core.annotations.OperationMethod;
import org.renterio.ecm.automation.core.annotations.Param;
import org.renterio.ecm.automation.core.util.StringList;
import org.renterio.ecm.core.api.CoreSession;
import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.core.api.DocumentRef;
import org.renterio.ecm.core.api.IdRef;
import org.renterio.ecm.core.api.PathRef;
import org.renterio.runtime.api.Framework;
import org.w3c.dom.Element;


/**
 * Stand-in for the host's automation service: runs the operations that the "operations"
 * extension point registers ({@code <operation class="…"/>}) by their {@link Operation} id. Each
 * run makes a new instance, sets its {@link Context} and {@link Param} fields, then calls its
 * {@link OperationMethod} with the context's input.
 */
public class AutomationService {

    protected final Map<String, Class<?>> operations = new HashMap<>();

    public AutomationService() {
        for (Element operation : Framework.getExtensions("operations")) {
            String className = operation.getAttribute("class");
            try {
                Class<?> type = Class.forName(className);
                Operation annotation = type.getAnnotation(Operation.class);
                if (annotation == null) {
                    throw new IllegalStateException("Not an operation: " + className);
                }
                operations.put(annotation.id(), type);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("Unknown operation class: " + className, e);
            }
        }
    }

    /** Runs the operation in the context with these params (none when null) and returns its result. */
    public Object run(OperationContext ctx, String operationId, Map<String, ?> params) throws OperationException {
        Class<?> type = operations.get(operationId);
        if (type == null) {
            throw new OperationException("No such operation: " + operationId);
        }
        Map<String, ?> values = params == null ? Collections.emptyMap() : params;
        try {
            Object operation = type.getDeclaredConstructor().newInstance();
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (field.isAnnotationPresent(Context.class)) {
                        set(operation, field, contextValue(ctx, field.getType()));
                    }
                    Param param = field.getAnnotation(Param.class);
                    if (param != null) {
                        Object value = paramValue(values, param);
                        if (value != null) {
                            set(operation, field, convert(value, field.getType(), ctx.getCoreSession()));
                        } else if (param.required()) {
                            throw new OperationException("Missing param " + param.name() + " of " + operationId);
                        }
                    }
                }
            }
            return invoke(operation, ctx.getInput(), ctx.getCoreSession());
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof OperationException) {
                throw (OperationException) cause;
            } else if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new OperationException("Failed to run " + operationId, cause);
        } catch (ReflectiveOperationException e) {
            throw new OperationException("Unable to run " + operationId, e);
        }
    }

    protected static void set(Object operation, Field field, Object value) throws IllegalAccessException {
        if (value == null && field.getType().isPrimitive() || Modifier.isStatic(field.getModifiers())) {
            return;
        }
        field.setAccessible(true);
        field.set(operation, value);
    }

    protected static Object contextValue(OperationContext ctx, Class<?> type) throws OperationException {
        if (type.isInstance(ctx)) {
            return ctx;
        } else if (CoreSession.class.isAssignableFrom(type)) {
            return ctx.getCoreSession();
        }
        Object service = Framework.getService(type);
        if (service == null) {
            throw new OperationException("No service of type " + type.getName());
        }
        return service;
    }

    protected static Object paramValue(Map<String, ?> params, Param param) {
        Object value = params.get(param.name());
        for (int i = 0; value == null && i < param.alias().length; i++) {
            value = params.get(param.alias()[i]);
        }
        return value;
    }

    /**
     * Calls the operation method that takes the input, or the one that takes none. A method taking
     * a document gets it from the input when that is a document, a reference, an id or a path,
     * resolved through the context's session.
     */
    protected static Object invoke(Object operation, Object input, CoreSession session)
            throws ReflectiveOperationException, OperationException {
        Method noInput = null;
        for (Method method : operation.getClass().getMethods()) {
            if (!method.isAnnotationPresent(OperationMethod.class)) {
                continue;
            }
            if (method.getParameterCount() == 0) {
                noInput = method;
            } else if (input != null && method.getParameterCount() == 1) {
                Class<?> type = method.getParameterTypes()[0];
                if (type.isInstance(input)) {
                    return method.invoke(operation, input);
                } else if (type == DocumentModel.class && (input instanceof String || input instanceof DocumentRef)) {
                    return method.invoke(operation, resolve(input, session));
                }
            }
        }
        if (noInput == null) {
            throw new OperationException("No method of " + operation.getClass().getName() + " takes the input "
                    + (input == null ? "null" : input.getClass().getName()));
        }
        return noInput.invoke(operation);
    }

    /** The document that a document, a reference, an id or a path names, read through the session. */
    public static DocumentModel resolve(Object value, CoreSession session) throws OperationException {
        if (session == null) {
            throw new OperationException("No session to resolve the document " + value);
        }
        DocumentRef ref = value instanceof DocumentModel ? ((DocumentModel) value).getRef()
                : value instanceof DocumentRef ? (DocumentRef) value
                : value.toString().startsWith("/") ? new PathRef(value.toString()) : new IdRef(value.toString());
        return session.getDocument(ref);
    }

    /**
     * The value as the field's type: String, Integer, Boolean (or their primitives), StringList
     * (from a list or a comma-separated string) or DocumentModel (from an id or a path); any other
     * type takes a value of its own type.
     */
    protected static Object convert(Object value, Class<?> type, CoreSession session) throws OperationException {
        if (type.isInstance(value)) {
            return value;
        } else if (type == String.class) {
            return value.toString();
        } else if (type == Integer.class || type == int.class) {
            return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
        } else if (type == Boolean.class || type == boolean.class) {
            return Boolean.valueOf(value.toString().trim());
        } else if (type == StringList.class) {
            return toStringList(value);
        } else if (type == DocumentModel.class) {
            return resolve(value, session);
        }
        throw new OperationException("Cannot set a " + type.getName() + " param from a " + value.getClass().getName());
    }

    protected static StringList toStringList(Object value) {
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().map(String::valueOf).collect(Collectors.toCollection(StringList::new));
        }
        return Arrays.stream(value.toString().split(","))
                     .map(String::trim)
                     .filter(s -> !s.isEmpty())
                     .collect(Collectors.toCollection(StringList::new));
    }
}
