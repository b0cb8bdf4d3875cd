package org.renterio.launcher;

import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.util.Properties;

import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.renterio.ecm.restapi.server.ApiRoot;
import org.renterio.ecm.restapi.server.JsonProvider;
import org.renterio.ecm.restapi.server.RenterioExceptionMapper;
import org.renterio.ecm.restapi.server.RequestFilter;
import org.renterio.runtime.api.Framework;

/**
 * Platform stand-in: the launcher. It starts the framework with a properties file, then serves
 * the REST API at http://localhost:&lt;renterio.port&gt;/api/v1.
 */
public class Launcher {

    public static final String PORT_PROPERTY = "renterio.port";

    private Launcher() {
    }

    public static HttpServer start(Properties properties) {
        Framework.start(properties);
        ResourceConfig config = new ResourceConfig(ApiRoot.class, RequestFilter.class, JsonProvider.class,
                RenterioExceptionMapper.class);
        URI uri = URI.create("http://localhost:" + Framework.getProperty(PORT_PROPERTY, "8080") + "/api/v1");
        return JdkHttpServerFactory.createHttpServer(uri, config);
    }

    public static void main(String[] args) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = new FileReader(args[0])) {
            properties.load(reader);
        }
        HttpServer server = start(properties);
        System.out.println("Renterio platform stand-in listening on http://localhost:" + server.getAddress().getPort()
                + "/api/v1");
    }
}
