package org.renterio.ecm.webengine.model.impl;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ClassInfo;
import io.github.classgraph.ScanResult;

import java.util.HashMap;
import java.util.Map;

import org.renterio.ecm.core.api.RenterioException;
import org.renterio.ecm.webengine.model.Resource;
import org.renterio.ecm.webengine.model.WebContext;
import org.renterio.ecm.webengine.model.WebObject;

/**
 * Stand-in for the host's base REST object: it holds the request's context and makes the other
 * objects by their {@link WebObject} type.
 */
public abstract class AbstractResource<T extends ResourceTypeImpl> implements Resource {

    private static Map<String, Class<?>> types;

    protected WebContext ctx;

    protected void initialize(Object... args) {
    }

    /** The object of that type, bound to this object's context and initialized with the args. */
    public Resource newObject(String type, Object... args) {
        return newObject(ctx, type, args);
    }

    public static Resource newObject(WebContext ctx, String type, Object... args) {
        Class<?> resourceClass = getTypes().get(type);
        if (resourceClass == null) {
            throw new RenterioException("No such object: " + type, 404);
        }
        try {
            AbstractResource<?> resource = (AbstractResource<?>) resourceClass.getDeclaredConstructor().newInstance();
            resource.ctx = ctx;
            resource.initialize(args);
            return resource;
        } catch (ReflectiveOperationException e) {
            throw new RenterioException(e);
        }
    }

    protected static synchronized Map<String, Class<?>> getTypes() {
        if (types == null) {
            types = new HashMap<>();
            try (ScanResult scan = new ClassGraph().enableClassInfo().enableAnnotationInfo().scan()) {
                for (ClassInfo info : scan.getClassesWithAnnotation(WebObject.class.getName())) {
                    Class<?> resourceClass = info.loadClass();
                    types.put(resourceClass.getAnnotation(WebObject.class).type(), resourceClass);
                }
            }
        }
        return types;
    }
}
