package org.renterio.runtime.api;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.Resource;
import io.github.classgraph.ScanResult;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the host platform's runtime: loads every OSGI-INF/*.xml component found on the
 * classpath (services and extensions), holds the properties, and hands out the services.
 */
public class Framework {

    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");

    private static final Properties properties = new Properties();

    /** Service name (interface or implementation class) to implementation class. */
    private static final Map<String, String> implementations = new LinkedHashMap<>();

    private static final Map<String, Object> instances = new HashMap<>();

    private static final Map<String, List<Element>> extensions = new HashMap<>();

    private static boolean started;

    private Framework() {
    }

    /**
     * Loads the components with the given properties (System properties win), then instantiates
     * every service. A second call only adds the properties.
     */
    public static synchronized void start(Properties props) {
        properties.putAll(props);
        properties.putAll(System.getProperties());
        if (started) {
            return;
        }
        started = true;
        // services and extensions are all read before any service is made, so the order of the
        // components does not matter
        try (ScanResult scan = new ClassGraph().acceptPathsNonRecursive("OSGI-INF").scan()) {
            for (Resource component : scan.getResourcesWithExtension("xml")) {
                load(component.getContentAsString());
            }
        } catch (Exception e) {
            throw new IllegalStateException("Unable to load the components", e);
        }
        new ArrayList<>(implementations.values()).forEach(Framework::instance);
    }

    protected static void load(String xml) throws Exception {
        Matcher matcher = VARIABLE.matcher(xml);
        StringBuilder sb = new StringBuilder();
        while (matcher.find()) {
            matcher.appendReplacement(sb, Matcher.quoteReplacement(getProperty(matcher.group(1), "")));
        }
        matcher.appendTail(sb);
        Element component = DocumentBuilderFactory.newInstance()
                                                  .newDocumentBuilder()
                                                  .parse(new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8)))
                                                  .getDocumentElement();
        String implementation = null;
        for (Element child : children(component)) {
            switch (child.getTagName()) {
            case "implementation":
                implementation = child.getAttribute("class");
                implementations.put(implementation, implementation);
                break;
            case "service":
                for (Element provide : children(child)) {
                    implementations.put(provide.getAttribute("interface"), implementation);
                }
                break;
            case "extension":
                extensions.computeIfAbsent(child.getAttribute("point"), k -> new ArrayList<>()).addAll(children(child));
                break;
            default:
                break;
            }
        }
    }

    /** The element children of a node, in document order. */
    public static List<Element> children(Node node) {
        List<Element> result = new ArrayList<>();
        NodeList list = node.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            if (list.item(i) instanceof Element) {
                result.add((Element) list.item(i));
            }
        }
        return result;
    }

    /** The contributions of every component to an extension point, in load order. */
    public static List<Element> getExtensions(String point) {
        return extensions.getOrDefault(point, Collections.emptyList());
    }

    /** The properties of a contribution, from its {@code <property name="…">value</property>} children. */
    public static Map<String, String> getProperties(Element contribution) {
        Map<String, String> result = new LinkedHashMap<>();
        children(contribution).stream()
                              .filter(e -> "property".equals(e.getTagName()))
                              .forEach(e -> result.put(e.getAttribute("name"), e.getTextContent().trim()));
        return result;
    }

    /** A new instance of a contributed class. */
    public static <T> T newInstance(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to instantiate " + className, e);
        }
    }

    public static <T> T getService(Class<T> serviceClass) {
        String implementation = implementations.get(serviceClass.getName());
        return implementation == null ? null : serviceClass.cast(instance(implementation));
    }

    protected static synchronized Object instance(String implementation) {
        Object instance = instances.get(implementation);
        if (instance == null) {
            instance = newInstance(implementation);
            instances.put(implementation, instance);
        }
        return instance;
    }

    public static String getProperty(String key) {
        return properties.getProperty(key);
    }

    public static String getProperty(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    public static Properties getProperties() {
        return properties;
    }

    public static boolean isTestModeSet() {
        return Boolean.parseBoolean(getProperty("renterio.test.mode"));
    }
}
