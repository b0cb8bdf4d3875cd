/*
 * Brings up the environment for the tests. It first starts the node server on a free port over a
 * new temporary bucket, then starts the platform through the launcher, configured with that node's
 * port, its access key pair, the bucket and the prefix. start does its work only while node is
 * unset, so later calls return at once. Tests then reach the REST server through restPort, open
 * core sessions with session, post specs to the node with send, and wait for background work with
 * awaitWorks.
 */
package com.renterio.aspera.connector;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.renterio.aspera.connector.api.AsperaTransferSpec;
import com.renterio.aspera.connector.api.AsperaTransferSpecs;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.renterio.ecm.core.api.CloseableCoreSession;
import org.renterio.ecm.core.api.CoreInstance;
import org.renterio.ecm.core.work.api.WorkManager;
import org.renterio.launcher.Launcher;
import org.renterio.runtime.api.Framework;
import org.renterio.stubs.asperanode.AsperaNodeServer;

/**
 * Starts once per test run the Aspera node replacement over a temporary bucket, and the platform
 * with the plug-in and its REST server, pointed at that node.
 */
public final class TestPlatform {

    /**
     * Used both as the storage folder under the bucket and as the bucket.prefix setting, so node
     * paths and bucket keys line up.
     */
    public static final String PREFIX = "aspera/";

    protected static final ObjectMapper MAPPER = new ObjectMapper();

    public static Path bucket;

    /** The node's storage: the bucket under its prefix. */
    public static Path storage;

    public static AsperaNodeServer node;

    public static int restPort;

    private TestPlatform() {
    }

    /**
     * Synchronized so that two callers cannot start two platforms; node doubles as the started
     * flag.
     */
    public static synchronized void start() {
        if (node != null) {
            return;
        }
        try {
            bucket = Files.createTempDirectory("bucket");
            storage = Files.createDirectories(bucket.resolve(PREFIX));
            // Port 0 lets the node pick a free port, read back with getPort; its access key pair
            // is the one configured below and used by send.
            node = new AsperaNodeServer(0, storage, Map.of("key", "secret"));
            node.start();
            Properties properties = new Properties();
            properties.put("aspera.node.url", "http://localhost");
            properties.put("aspera.node.port", String.valueOf(node.getPort()));
            properties.put("aspera.access.key.id", "key");
            properties.put("aspera.access.key.secret", "secret");
            properties.put("aspera.download.access.key.id", "key");
            properties.put("aspera.download.access.key.secret", "secret");
            properties.put("aspera.bucket", bucket.toString());
            properties.put("aspera.bucket.prefix", PREFIX);
            // Port 0 again, with the real REST port read back from the launched server's address.
            properties.put("renterio.port", "0");
            restPort = Launcher.start(properties).getAddress().getPort();
        } catch (IOException e) {
            // Wrapped so start declares no checked exception and can be called from @BeforeAll and
            // from session.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Hands each spec to the node as the sending client does, and returns the node's transfer
     * entities.
     */
    public static List<JsonNode> send(AsperaTransferSpecs specs) throws IOException, InterruptedException {
        // Sends one POST to /ops/transfers per spec, with the spec's transfer_spec wrapped under a
        // transfer_spec key, and returns the parsed replies in spec order.
        List<JsonNode> transfers = new ArrayList<>();
        for (AsperaTransferSpec spec : specs.getTransferSpecs()) {
            String body = MAPPER.writeValueAsString(Map.of("transfer_spec", spec.getTransferSpec()));
            HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + node.getPort() + "/ops/transfers"))
                                             .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("key:secret".getBytes()))
                                             .POST(HttpRequest.BodyPublishers.ofString(body))
                                             .build();
            transfers.add(MAPPER.readTree(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body()));
        }
        return transfers;
    }

    public static CloseableCoreSession session(String user) {
        start();
        return CoreInstance.openCoreSession(null, user);
    }

    /**
     * Waits up to 30 seconds for queued background work, so callers can read the state that work
     * leaves.
     */
    public static void awaitWorks() throws InterruptedException {
        Framework.getService(WorkManager.class).awaitCompletion(30, TimeUnit.SECONDS);
    }
}
