/*
 * Serves the node's JSON API from a JDK HttpServer on a cached thread pool. handle passes each
 * exchange to route and turns what it throws into a JSON error body: an HttpError keeps its own
 * status, a bad path, time or number gives 400, and any other failure gives 500. route checks
 * Basic auth before anything else, then dispatches on method and path with trailing slashes
 * removed, matching GET /ops/transfers/<id> by prefix. runTransfer adds records to the shared
 * deque that listTransfers and getTransfer read. getPort needs a started server, and stop does
 * nothing once the server is stopped.
 */
package org.renterio.stubs.asperanode;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Replacement for the Aspera node, for running and testing the plug-in here, where no real node can
 * be had. It serves only what the plug-in calls: transfer setup, browse and delete on /files, and
 * listing, reading and (standing in for the sending client) running transfers on /ops/transfers.
 * Its storage is one local folder; node paths such as "/tid/photos/a.jpg" are taken relative to it.
 * Transfers are kept in memory. Every endpoint requires HTTP Basic auth with a known key pair.
 */
public class AsperaNodeServer {

    private static final int DEFAULT_PAGE = 100;
    private final ObjectMapper mapper = new ObjectMapper();
    private final int requestedPort;
    private final Path storage;
    private final Map<String, String> keys;
    /** Recorded transfers, newest first. */
    private final Deque<Recorded> transfers = new ConcurrentLinkedDeque<>();
    private HttpServer server;
    private ExecutorService executor;

    private record Recorded(Instant start, ObjectNode entity) { }

    private record Reply(int status, JsonNode body) { }

    private static class HttpError extends RuntimeException {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** @param port the port to listen on, 0 for any free port; keys maps access key ids to secrets */
    public AsperaNodeServer(int port, Path storage, Map<String, String> keys) {
        this.requestedPort = port;
        this.storage = storage.toAbsolutePath().normalize();
        this.keys = Map.copyOf(keys);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: AsperaNodeServer <port> <storageFolder> <keyId:secret> [<keyId:secret> ...]");
            System.exit(2);
        }
        Map<String, String> keys = new LinkedHashMap<>();
        for (int i = 2; i < args.length; i++) {
            String[] pair = args[i].split(":", 2);
            if (pair.length < 2 || pair[0].isEmpty()) {
                throw new IllegalArgumentException("key pair must be <keyId:secret>: " + args[i]);
            }
            keys.put(pair[0], pair[1]);
        }
        new AsperaNodeServer(Integer.parseInt(args[0]), Path.of(args[1]), keys).start();
    }

    public synchronized void start() throws IOException {
        Files.createDirectories(storage);
        server = HttpServer.create(new InetSocketAddress(requestedPort), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        System.out.println("Aspera node replacement listening on port " + getPort() + ", storage " + storage);
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            Reply reply;
            try {
                reply = route(ex);
            } catch (HttpError e) {
                reply = error(e.status, e.getMessage());
            } catch (InvalidPathException | DateTimeParseException | NumberFormatException e) {
                reply = error(400, e.getMessage());
            } catch (RuntimeException | IOException e) {
                reply = error(500, e.toString());
            }
            byte[] body = mapper.writeValueAsBytes(reply.body());
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(reply.status(), body.length);
            ex.getResponseBody().write(body);
        }
    }

    private Reply route(HttpExchange ex) throws IOException {
        if (!authorized(ex)) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"aspera\"");
            return error(401, "authentication required");
        }
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
        if (path.startsWith("/ops/transfers/") && "GET".equals(method)) {
            return getTransfer(path.substring("/ops/transfers/".length()));
        }
        return switch (method + " " + path) {
            case "POST /files/upload_setup" -> setup(ex, true);
            case "POST /files/download_setup" -> setup(ex, false);
            case "POST /files/browse" -> browse(readJson(ex));
            case "POST /files/delete" -> delete(readJson(ex));
            case "GET /ops/transfers" -> listTransfers(query(ex));
            case "POST /ops/transfers" -> runTransfer(readJson(ex));
            default -> throw new HttpError(404, "no endpoint " + method + " " + path);
        };
    }

    private boolean authorized(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return false;
        }
        String pair;
        try {
            pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), UTF_8);
        } catch (IllegalArgumentException e) {
            return false;
        }
        int colon = pair.indexOf(':');
        return colon > 0 && pair.substring(colon + 1).equals(keys.get(pair.substring(0, colon)));
    }

    // POST /files/upload_setup and /files/download_setup
    private Reply setup(HttpExchange ex, boolean upload) throws IOException {
        JsonNode requests = nonEmptyArray(readJson(ex), "transfer_requests");
        ObjectNode reply = mapper.createObjectNode();
        ArrayNode specs = reply.putArray("transfer_specs");
        for (JsonNode request : requests) {
            JsonNode content = request.path("transfer_request");
            JsonNode paths = nonEmptyArray(content, "paths");
            if (!upload) {
                for (JsonNode p : paths) {
                    String source = p.path("source").asText("");
                    if (source.isEmpty() || !Files.exists(inStorage(source))) {
                        throw new HttpError(404, "source not found: " + source);
                    }
                }
            }
            ObjectNode spec = specs.addObject().putObject("transfer_spec");
            spec.set("paths", paths.deepCopy());
            for (String key : List.of("destination_root", "tags")) {
                if (content.hasNonNull(key)) {
                    spec.set(key, content.get(key).deepCopy());
                }
            }
            // The token is a random value that nothing here checks, and the user and ports are
            // fixed; unlike a real node's token, it does not authorize any transfer.
            spec.put("create_dir", content.path("create_dir").asBoolean(false))
                .put("remote_host", remoteHost(ex)).put("remote_user", "xfer")
                .put("ssh_port", 33001).put("fasp_port", 33001).put("http_fallback", false)
                .put("direction", upload ? "send" : "receive")
                .put("token", "ATV_" + UUID.randomUUID().toString().replace("-", ""));
        }
        return new Reply(200, reply);
    }

    // POST /files/browse
    private Reply browse(JsonNode criteria) throws IOException {
        String path = criteria.path("path").asText("");
        if (path.isBlank()) {
            throw new HttpError(400, "path is missing");
        }
        Path dir = inStorage(path);
        if (!Files.isDirectory(dir)) {
            throw new HttpError(404, "not a directory: " + path);
        }
        int skip = Math.max(0, criteria.path("skip").asInt(0));
        int count = criteria.path("count").asInt(0) > 0 ? criteria.path("count").asInt() : DEFAULT_PAGE;
        Set<String> types = new HashSet<>();
        criteria.path("filters").path("types").forEach(t -> types.add(t.asText().toLowerCase()));
        List<Path> entries;
        try (Stream<Path> list = Files.list(dir)) {
            entries = list.filter(e -> typeOf(e) != null && (types.isEmpty() || types.contains(typeOf(e))))
                          .sorted(Comparator.comparing(e -> e.getFileName().toString()))
                          .toList();
        }
        List<Path> page = entries.subList(Math.min(skip, entries.size()), Math.min(skip + count, entries.size()));
        ObjectNode reply = mapper.createObjectNode();
        reply.set("self", item(join(path), dir));
        ArrayNode items = reply.putArray("items");
        for (Path e : page) {
            items.add(item(join(path, e.getFileName().toString()), e));
        }
        reply.put("item_count", page.size()).put("total_count", entries.size());
        reply.putObject("parameters").put("skip", skip).put("count", count);
        return new Reply(200, reply);
    }

    private static String typeOf(Path p) {
        return Files.isDirectory(p) ? "directory" : Files.isRegularFile(p) ? "file" : null;
    }

    private ObjectNode item(String nodePath, Path p) throws IOException {
        boolean dir = Files.isDirectory(p);
        return mapper.createObjectNode().put("path", nodePath)
                     .put("basename", nodePath.substring(nodePath.lastIndexOf('/') + 1))
                     .put("type", dir ? "directory" : "file").put("size", dir ? 0 : Files.size(p));
    }

    // POST /files/delete
    private Reply delete(JsonNode request) throws IOException {
        JsonNode paths = nonEmptyArray(request, "paths");
        boolean missing = false;
        ObjectNode reply = mapper.createObjectNode();
        ArrayNode out = reply.putArray("paths");
        for (JsonNode p : paths) {
            String path = p.path("path").asText();
            ObjectNode entry = out.addObject().put("path", path);
            if (!Files.exists(inStorage(path))) {
                missing = true;
                entry.set("error", error(404, "not found: " + path).body().get("error"));
                continue;
            }
            try (Stream<Path> walk = Files.walk(inStorage(path))) {
                for (Path doomed : walk.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(doomed);
                }
            }
        }
        return new Reply(missing ? 404 : 200, reply);
    }

    // GET /ops/transfers
    private Reply listTransfers(Map<String, List<String>> query) {
        List<String> tags = query.getOrDefault("tag", List.of());
        Instant after = query.containsKey("after_time") ? Instant.parse(query.get("after_time").get(0)) : null;
        int count = query.containsKey("count") ? Integer.parseInt(query.get("count").get(0)) : Integer.MAX_VALUE;
        ArrayNode reply = mapper.createArrayNode();
        transfers.stream()
                 .filter(t -> after == null || t.start().isAfter(after))
                 .filter(t -> tags.stream().allMatch(tag -> tagMatches(t.entity().at("/start_spec/tags"), tag)))
                 .limit(Math.max(0, count))
                 .forEach(t -> reply.add(t.entity()));
        return new Reply(200, reply);
    }

    /** "a.b=v" matches when the tags object holds the text v at a.b; a bare "a.b" when a.b exists. */
    private static boolean tagMatches(JsonNode tags, String expression) {
        int eq = expression.indexOf('=');
        JsonNode node = tags;
        for (String key : (eq < 0 ? expression : expression.substring(0, eq)).split("\\.")) {
            node = node.path(key);
        }
        return !node.isMissingNode() && !node.isNull()
                && (eq < 0 || node.asText().equals(expression.substring(eq + 1)));
    }

    // GET /ops/transfers/<id>
    private Reply getTransfer(String id) {
        return transfers.stream().filter(t -> t.entity().path("id").asText().equals(id)).findFirst()
                        .map(t -> new Reply(200, t.entity()))
                        .orElseThrow(() -> new HttpError(404, "no transfer " + id));
    }

    // POST /ops/transfers: copies the spec's local sources into storage, as the sending client would
    private Reply runTransfer(JsonNode request) throws IOException {
        // The copy runs to its end before the reply is sent, so the returned and recorded entity
        // already carries its final status and counts, and precalc just echoes what was done; a
        // real node starts the transfer and reports it as it progresses.
        JsonNode spec = request.path("transfer_spec");
        JsonNode paths = nonEmptyArray(spec, "paths");
        String root = spec.path("destination_root").asText("");
        Instant start = Instant.now();
        ObjectNode entity = mapper.createObjectNode();
        entity.put("id", UUID.randomUUID().toString());
        ObjectNode startSpec = entity.putObject("start_spec");
        ArrayNode sources = startSpec.putArray("source_paths");
        startSpec.put("destination_root", root);
        startSpec.set("tags", spec.path("tags").isObject() ? spec.get("tags").deepCopy() : mapper.createObjectNode());
        ArrayNode files = mapper.createArrayNode();
        long bytes = 0, filesDone = 0, dirsDone = 0;
        for (JsonNode p : paths) {
            String src = p.path("source").asText();
            sources.add(src);
            Path source = Path.of(src);
            String nodePath = join(root, p.path("destination").asText());
            Path target = inStorage(nodePath);
            if (!Files.exists(source)) {
                files.add(fileEntry(nodePath, "error", 0));
                continue;
            }
            try (Stream<Path> walk = Files.walk(source)) {
                for (Path s : walk.sorted().toList()) {
                    String rel = source.relativize(s).toString().replace(s.getFileSystem().getSeparator(), "/");
                    Path t = rel.isEmpty() ? target : target.resolve(rel);
                    String filePath = join(nodePath, rel);
                    try {
                        if (Files.isDirectory(s)) {
                            Files.createDirectories(t);
                            dirsDone++;
                        } else {
                            Files.createDirectories(t.getParent());
                            Files.copy(s, t, StandardCopyOption.REPLACE_EXISTING);
                            long size = Files.size(t);
                            files.add(fileEntry(filePath, "completed", size));
                            bytes += size;
                            filesDone++;
                        }
                    } catch (IOException e) {
                        files.add(fileEntry(filePath, "error", 0));
                    }
                }
            } catch (IOException | UncheckedIOException e) {
                files.add(fileEntry(nodePath, "error", 0));
            }
        }
        boolean failed = files.findValuesAsText("status").contains("error");
        entity.put("status", failed ? "failed" : "completed");
        entity.set("files", files);
        entity.put("bytes_transferred", bytes).put("files_completed", filesDone).put("directories_completed", dirsDone);
        entity.putObject("precalc").put("status", "completed").put("bytes_expected", bytes)
              .put("directories_expected", dirsDone).put("files_expected", filesDone);
        entity.put("start_time", start.toString());
        transfers.addFirst(new Recorded(start, entity));
        return new Reply(200, entity);
    }

    private static JsonNode nonEmptyArray(JsonNode parent, String key) {
        JsonNode array = parent.path(key);
        if (!array.isArray() || array.isEmpty()) {
            throw new HttpError(400, "'" + key + "' is missing or empty");
        }
        return array;
    }

    private ObjectNode fileEntry(String path, String status, long size) {
        return mapper.createObjectNode().put("path", path).put("status", status).put("size", size);
    }

    /** The file of a node path in storage. */
    private Path inStorage(String nodePath) {
        return storage.resolve(nodePath.replaceAll("^/+", ""));
    }

    /** Joins node path parts as "/a/b/c", dropping empty segments. */
    private static String join(String... parts) {
        return "/" + Stream.of(parts).flatMap(part -> Stream.of(part.split("/"))).filter(s -> !s.isEmpty())
                           .collect(Collectors.joining("/"));
    }

    /** The host the node was reached at, without its port. */
    private static String remoteHost(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return host == null ? "localhost" : host.replaceFirst(":\\d*$", "");
    }

    private JsonNode readJson(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            JsonNode node = mapper.readTree(in);
            if (node == null || !node.isObject()) {
                throw new HttpError(400, "a JSON object body is required");
            }
            return node;
        } catch (JsonProcessingException e) {
            throw new HttpError(400, "invalid JSON: " + e.getOriginalMessage());
        }
    }

    private static Map<String, List<String>> query(HttpExchange ex) {
        Map<String, List<String>> params = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                if (!pair.isEmpty()) {
                    String[] kv = pair.split("=", 2);
                    params.computeIfAbsent(URLDecoder.decode(kv[0], UTF_8), k -> new ArrayList<>())
                          .add(kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
                }
            }
        }
        return params;
    }

    private Reply error(int status, String message) {
        ObjectNode body = mapper.createObjectNode();
        body.putObject("error").put("code", status).put("user_message", message);
        return new Reply(status, body);
    }
}
