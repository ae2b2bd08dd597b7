package com.intellij.docker;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.remoteServer.ServerType;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.remoteServer.configuration.RemoteServersManager;
import com.intellij.remoteServer.runtime.ServerConnectionManager;
import com.intellij.remoteServer.runtime.ServerConnector;
import com.intellij.remoteServer.runtime.deployment.ServerRuntimeInstance;
import com.intellij.remoteServer.util.CloudApplicationRuntime;
import com.intellij.remoteServer.util.ServerRuntimeException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.jetbrains.annotations.NotNull;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * A Docker engine for tests, on a loopback port: it answers the Engine API calls the agent makes (ping, images pulled,
 * built, tagged and pushed, containers created, inspected, listed, started, attached to, waited for and removed) and records each
 * request as "METHOD /path". A started container runs its image's program; an attach made before the start takes what
 * it prints (made after, it gets nothing, as output printed before an attach is lost on a real engine), and what arrives
 * on the attach connection is the container's stdin if the container was created with stdin open.
 */
public final class DockerTestEngine implements AutoCloseable {
  private static final ObjectMapper JSON = new ObjectMapper();

  /** The requests in order, as "METHOD /path" (without the API version). */
  public final List<String> requests = new CopyOnWriteArrayList<>();
  /** The images the engine holds ("name:tag"); pulled and built images join them. */
  public final Set<String> images = ConcurrentHashMap.newKeySet();
  /** The containers, by id: the create request's body, with "Id" and "Name" added. */
  public final Map<String, ObjectNode> containers = Collections.synchronizedMap(new LinkedHashMap<>());
  /** Every container created, removed ones too, in order: as in {@link #containers}. */
  public final List<ObjectNode> created = new CopyOnWriteArrayList<>();
  /** The id of the image a tag names, where a build (or a test) gave one; any other tag names an image of its own. */
  public final Map<String, String> imageIds = new ConcurrentHashMap<>();
  /** The entries of each build context sent, in order. */
  public final List<List<String>> buildContexts = new CopyOnWriteArrayList<>();
  /** What a container of an image prints on its standard output, and its exit code. */
  public final Map<String, String> outputs = new ConcurrentHashMap<>();
  public final Map<String, Integer> exitCodes = new ConcurrentHashMap<>();
  /** The pulls and pushes the engine refuses, by image ("name:tag"), with the message it gives. */
  public final Map<String, String> refusals = new ConcurrentHashMap<>();
  /** The images pushed ("repository:tag"), in order. */
  public final List<String> pushed = new CopyOnWriteArrayList<>();
  /** The containers already running (started elsewhere): a start of one is answered 304 Not Modified. */
  public final Set<String> running = ConcurrentHashMap.newKeySet();
  /** What the containers of an image do when started, where that is more than {@link #print}. */
  public final Map<String, Program> programs = new ConcurrentHashMap<>();

  /** A started container's run: reads its stdin, prints, and gives its exit code. */
  public interface Program {
    int run(ObjectNode container, BufferedReader stdin, PrintStream out) throws IOException;
  }

  /** A container's run: the attach connection, its start, its end and exit code. */
  private static final class Run {
    volatile Socket attached;
    volatile boolean started;
    volatile int exitCode;
    final CountDownLatch ended = new CountDownLatch(1);
  }

  private static final Pattern ATTACH = Pattern.compile("POST /(?:v[0-9.]+/)?containers/([^/]+)/attach\\?");
  private final Map<String, Run> myRuns = new ConcurrentHashMap<>();
  private final ExecutorService myThreads = Executors.newCachedThreadPool();
  private final HttpServer myServer;
  private final ServerSocket mySocket;

  public DockerTestEngine(String... images) throws IOException {
    this.images.addAll(List.of(images));
    myServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    myServer.setExecutor(myThreads);
    myServer.createContext("/", exchange -> {
      try {
        handle(exchange);
      }
      catch (Exception e) {
        send(exchange, 500, "{\"message\":" + JSON.writeValueAsString(String.valueOf(e)) + "}");
      }
      finally {
        exchange.close();
      }
    });
    myServer.start();
    mySocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    myThreads.execute(() -> {
      while (!mySocket.isClosed()) {
        try {
          Socket connection = mySocket.accept();
          myThreads.execute(() -> serve(connection));
        }
        catch (IOException ignored) {
        }
      }
    });
  }

  /**
   * A connection carries one request (both sides are told to close it after). An attach asking for the upgrade is
   * answered here: the connection becomes the container's raw stream. Any other request goes on to the HTTP server.
   */
  private void serve(Socket connection) {
    try (connection) {
      String head = head(connection.getInputStream());
      if (!head.endsWith("\r\n\r\n")) return;
      Matcher attach = ATTACH.matcher(head);
      if (attach.lookingAt() && head.toLowerCase().contains("\r\nupgrade: tcp\r\n") && containers.containsKey(attach.group(1))) {
        attach(attach.group(1), connection);
        return;
      }
      try (Socket server = new Socket(InetAddress.getLoopbackAddress(), myServer.getAddress().getPort())) {
        server.getOutputStream().write(closing(head));
        myThreads.execute(() -> {
          try {
            connection.getInputStream().transferTo(server.getOutputStream());
          }
          catch (IOException ignored) {
          }
        });
        connection.getOutputStream().write(closing(head(server.getInputStream())));
        server.getInputStream().transferTo(connection.getOutputStream());
      }
    }
    catch (IOException | InterruptedException ignored) {
    }
  }

  /** A message's head: its start line and headers. */
  private static String head(InputStream in) throws IOException {
    StringBuilder head = new StringBuilder();
    for (int b; head.indexOf("\r\n\r\n") < 0 && (b = in.read()) >= 0; ) head.append((char)b);
    return head.toString();
  }

  /** The head with "Connection: close" instead of its own connection header. */
  private static byte[] closing(String head) {
    String rest = head.replaceAll("(?im)^connection:.*\r\n", "");
    return (rest.substring(0, rest.length() - 2) + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1);
  }

  /** The engine switches the connection to the raw stream and keeps it until the container has ended. */
  private void attach(String id, Socket connection) throws IOException, InterruptedException {
    requests.add("POST /containers/" + id + "/attach");
    Run run = run(id);
    Thread.sleep(200); // setting an attach up takes a while: a start sent before it is done loses the output
    run.attached = connection;
    connection.getOutputStream().write(("HTTP/1.1 101 UPGRADED\r\nContent-Type: application/vnd.docker.raw-stream\r\n"
                                        + "Connection: Upgrade\r\nUpgrade: tcp\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
    run.ended.await();
  }

  private Run run(String id) {
    return myRuns.computeIfAbsent(id, key -> new Run());
  }

  /** The container runs its program, with the connection attached at its start (if any) as its terminal. */
  private void execute(ObjectNode container, Run run) {
    Socket attached = run.attached;
    try {
      InputStream stdin = attached != null && container.path("OpenStdin").asBoolean() ? attached.getInputStream() : InputStream.nullInputStream();
      OutputStream out = attached != null ? frames(attached.getOutputStream()) : OutputStream.nullOutputStream();
      run.exitCode = programs.getOrDefault(container.path("Image").asText(), this::print)
        .run(container, new BufferedReader(new InputStreamReader(stdin, StandardCharsets.UTF_8)), new PrintStream(out, true, StandardCharsets.UTF_8));
    }
    catch (IOException e) {
      run.exitCode = 255;
    }
    finally {
      run.ended.countDown();
    }
  }

  /**
   * Prints the image's output line by line. A docker-compose asked to leave the starts to the caller
   * (JETBRAINS_ASK_IDE_TO_START_CONTAINERS=Yes) waits for a line on its stdin after each "Starting" line, and fails
   * when its stdin ends instead.
   */
  private int print(ObjectNode container, BufferedReader stdin, PrintStream out) throws IOException {
    String image = container.path("Image").asText();
    boolean ask = container.path("Env").toString().contains("\"JETBRAINS_ASK_IDE_TO_START_CONTAINERS=Yes\"");
    for (String line : outputs.getOrDefault(image, "").split("(?<=\n)")) {
      out.print(line);
      if (ask && line.startsWith("Starting ") && stdin.readLine() == null) return 1;
    }
    return exitCodes.getOrDefault(image, 0);
  }

  /** The standard output stream as an attach connection carries it: a frame per write. */
  private static OutputStream frames(OutputStream connection) {
    return new OutputStream() {
      @Override
      public void write(int b) throws IOException {
        write(new byte[]{(byte)b}, 0, 1);
      }

      @Override
      public void write(byte[] b, int off, int len) throws IOException {
        if (len == 0) return;
        connection.write(ByteBuffer.allocate(8 + len).put((byte)1).put(new byte[3]).putInt(len).put(b, off, len).array());
        connection.flush();
      }
    };
  }

  /** A Docker server configuration whose address is this engine. */
  public DockerCloudConfiguration server() {
    DockerCloudConfiguration configuration = new DockerCloudConfiguration();
    configuration.setApiUrl("tcp://127.0.0.1:" + mySocket.getLocalPort());
    return configuration;
  }

  /** A Docker server named "Docker" whose address is this engine, of the registered Docker server type. */
  public RemoteServer<DockerCloudConfiguration> remoteServer() {
    DockerCloudConfiguration configuration = server();
    return new RemoteServer<>() {
      @Override public @NotNull String getName() { return "Docker"; }
      @Override public @NotNull DockerCloudConfiguration getConfiguration() { return configuration; }
      @Override public ServerType<?> getType() { return ServerType.EP_NAME.findExtension(DockerCloudType.class); }
    };
  }

  /** The {@link #remoteServer()}, which the host's configured servers then list until this engine is closed. */
  public RemoteServer<DockerCloudConfiguration> configuredServer() {
    RemoteServer<DockerCloudConfiguration> server = remoteServer();
    setConfiguredServers(List.of(server));
    return server;
  }

  private static void setConfiguredServers(List<RemoteServer<?>> servers) {
    PluginDescriptorRegistry.getInstance().registerServiceInstance(ApplicationManager.getApplication(), RemoteServersManager.class,
                                                                   new RemoteServersManager() {
                                                                     @Override
                                                                     public @NotNull List<RemoteServer<?>> getServers() {
                                                                       return servers;
                                                                     }
                                                                   });
  }

  /** The runtime that the server's connection lists under Images for the image of that name. */
  public static DockerApplicationRuntime listedImage(RemoteServer<DockerCloudConfiguration> server, String name) throws ServerRuntimeException {
    List<DockerServerRuntimeInstance> instances = new ArrayList<>();
    ServerConnectionManager.getInstance().getConnection(server).connectIfNeeded(new ServerConnector.ConnectionCallback<DockerDeploymentConfiguration>() {
      @Override public void connected(@NotNull ServerRuntimeInstance<DockerDeploymentConfiguration> instance) { instances.add((DockerServerRuntimeInstance)instance); }
      @Override public void errorOccurred(@NotNull String errorMessage) { throw new AssertionError(errorMessage); }
    });
    for (CloudApplicationRuntime application : instances.get(0).getApplications()) {
      DockerApplicationRuntime runtime = (DockerApplicationRuntime)application;
      if (runtime.getApplicationName().equals(name) && runtime.getParent() != null && runtime.getParent().getApplicationName().equals("Images")) {
        return runtime;
      }
    }
    throw new AssertionError("No image " + name + " is listed");
  }

  /** A container the engine already holds. */
  public String addContainer(String name, String image, Map<String, String> labels) {
    ObjectNode container = JSON.createObjectNode().put("Image", image);
    container.set("Labels", JSON.valueToTree(labels));
    return store(name, container);
  }

  private String store(String name, ObjectNode container) {
    String id = String.format("%064x", containers.size() + 1);
    container.put("Id", id).put("Name", name);
    containers.put(id, container);
    return id;
  }

  /** The id of an image the engine holds ("name:tag", or an untagged image's id). */
  private String idOf(String image) {
    return !image.contains(":") ? image : imageIds.getOrDefault(image, String.format("%064x", image.hashCode() & 0xffffffffL));
  }

  private static String withTag(String image) {
    return image.contains(":") ? image : image + ":latest";
  }

  private void handle(HttpExchange exchange) throws IOException, InterruptedException {
    String method = exchange.getRequestMethod();
    String path = exchange.getRequestURI().getPath().replaceFirst("^/v[0-9.]+/", "/");
    Map<String, String> query = new LinkedHashMap<>();
    String rawQuery = exchange.getRequestURI().getRawQuery();
    if (rawQuery != null) {
      for (String pair : rawQuery.split("&")) {
        int eq = pair.indexOf('=');
        query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                  eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    byte[] body = exchange.getRequestBody().readAllBytes();
    requests.add(method + " " + path);
    String[] segments = path.substring(1).split("/");

    if (path.equals("/_ping")) {
      send(exchange, 200, "OK");
    }
    else if (path.equals("/images/create")) {
      String image = query.get("fromImage") + (query.containsKey("tag") && !query.get("tag").isEmpty() ? ":" + query.get("tag") : "");
      if (refusals.containsKey(withTag(image))) {
        send(exchange, 404, "{\"message\":" + JSON.writeValueAsString(refusals.get(withTag(image))) + "}");
        return;
      }
      images.add(withTag(image));
      send(exchange, 200, "{\"status\":\"Status: Downloaded newer image for " + image + "\"}\n");
    }
    else if (path.equals("/build")) {
      buildContexts.add(entries(body));
      String id = String.format("%064x", 0xb0 + buildContexts.size());
      images.add(id);
      if (query.containsKey("t")) images.add(withTag(query.get("t")));
      if (query.containsKey("t")) imageIds.put(withTag(query.get("t")), id);
      send(exchange, 200, "{\"aux\":{\"ID\":\"sha256:" + id + "\"}}\n{\"stream\":\"Successfully built " + id.substring(0, 12) + "\\n\"}\n");
    }
    else if (path.equals("/images/json")) {
      // The images listed: one summary per image id with its tags (an untagged image's list is empty).
      Map<String, ArrayNode> tagsById = new LinkedHashMap<>();
      ArrayNode result = JSON.createArrayNode();
      for (String image : images) {
        String id = idOf(image);
        ArrayNode tags = tagsById.computeIfAbsent(id, key -> result.addObject().put("Id", "sha256:" + key).putArray("RepoTags"));
        if (image.contains(":")) tags.add(image);
      }
      send(exchange, 200, JSON.writeValueAsString(result));
    }
    else if (path.startsWith("/images/") && path.endsWith("/tag")) {
      // the image named (by its tag, or by its id) gets the tag "repo:tag" too
      String name = path.substring("/images/".length(), path.length() - "/tag".length());
      String image = query.get("repo") + ":" + query.get("tag");
      imageIds.put(image, name.startsWith("sha256:") ? name.substring("sha256:".length()) : idOf(name));
      images.add(image);
      send(exchange, 201, null);
    }
    else if (path.startsWith("/images/") && path.endsWith("/push")) {
      // a refused push is told in the progress stream, as a registry's refusal is
      String image = path.substring("/images/".length(), path.length() - "/push".length()) + ":" + query.get("tag");
      if (refusals.containsKey(image)) {
        String message = JSON.writeValueAsString(refusals.get(image));
        send(exchange, 200, "{\"errorDetail\":{\"message\":" + message + "},\"error\":" + message + "}\n");
        return;
      }
      pushed.add(image);
      send(exchange, 200, "{\"status\":\"" + query.get("tag") + ": digest: sha256:" + idOf(image) + " size: 1\"}\n");
    }
    else if (path.equals("/containers/create")) {
      ObjectNode container = (ObjectNode)JSON.readTree(body);
      String image = container.path("Image").asText();
      if (!holds(image)) {
        send(exchange, 404, "{\"message\":\"No such image: " + image + "\"}");
        return;
      }
      created.add(container);
      send(exchange, 201, "{\"Id\":\"" + store(query.get("name"), container) + "\",\"Warnings\":[]}");
    }
    else if (path.equals("/containers/json")) {
      JsonNode filters = JSON.readTree(query.getOrDefault("filters", "{}"));
      ArrayNode result = JSON.createArrayNode();
      synchronized (containers) {
        for (ObjectNode container : containers.values()) {
          if (matches(container, filters)) {
            ObjectNode listed = result.addObject().put("Id", container.get("Id").asText()).put("Image", container.path("Image").asText());
            listed.putArray("Names").add("/" + container.path("Name").asText());
            listed.set("Labels", container.path("Labels"));
          }
        }
      }
      send(exchange, 200, JSON.writeValueAsString(result));
    }
    else if (segments.length >= 2 && segments[0].equals("containers")) {
      ObjectNode container = containers.get(segments[1]);
      if (container == null) {
        send(exchange, 404, "{\"message\":\"No such container: " + segments[1] + "\"}");
        return;
      }
      String action = segments.length > 2 ? segments[2] : "";
      String image = container.path("Image").asText();
      switch (action) {
        case "json" -> {
          ObjectNode inspection = JSON.createObjectNode().put("Id", container.get("Id").asText()).put("Name", "/" + container.path("Name").asText())
            .put("Image", image);
          send(exchange, 200, JSON.writeValueAsString(inspection));
        }
        case "start" -> {
          if (running.contains(segments[1])) {
            send(exchange, 304, null);
            return;
          }
          Run run = run(segments[1]);
          if (!run.started) {
            run.started = true;
            myThreads.execute(() -> execute(container, run));
          }
          send(exchange, 204, null);
        }
        case "wait" -> {
          // a started container is waited for until it has ended
          Run run = run(segments[1]);
          if (run.started) run.ended.await();
          send(exchange, 200, "{\"StatusCode\":" + (run.started ? run.exitCode : exitCodes.getOrDefault(image, 0)) + "}");
        }
        case "" -> {
          containers.remove(segments[1]);
          send(exchange, 204, null);
        }
        default -> send(exchange, 204, null);
      }
    }
    else {
      send(exchange, 404, "{\"message\":\"page not found\"}");
    }
  }

  /** Whether an image is held by that name (":latest" if untagged), or by its id ("sha256:" optional) or its short id. */
  private boolean holds(String image) {
    String id = image.replaceFirst("^sha256:", "");
    return images.contains(withTag(image)) || images.contains(image)
           || id.matches("[0-9a-f]{12,64}") && images.stream().anyMatch(held -> idOf(held).startsWith(id));
  }

  /** Every "label" filter ("key=value") and "name" filter must match. */
  private static boolean matches(ObjectNode container, JsonNode filters) {
    for (JsonNode label : filters.path("label")) {
      String[] keyValue = label.asText().split("=", 2);
      if (!container.path("Labels").path(keyValue[0]).asText().equals(keyValue[1])) return false;
    }
    for (JsonNode name : filters.path("name")) {
      if (!container.path("Name").asText().contains(name.asText())) return false;
    }
    return true;
  }

  private static List<String> entries(byte[] context) throws IOException {
    InputStream in = new BufferedInputStream(new ByteArrayInputStream(context));
    if (context.length > 1 && (context[0] & 0xFF) == 0x1f && (context[1] & 0xFF) == 0x8b) in = new GZIPInputStream(in);
    List<String> names = new ArrayList<>();
    try (TarArchiveInputStream tar = new TarArchiveInputStream(in)) {
      for (TarArchiveEntry entry = tar.getNextTarEntry(); entry != null; entry = tar.getNextTarEntry()) {
        names.add(entry.getName());
      }
    }
    return names;
  }

  private static void send(HttpExchange exchange, int status, String body) throws IOException {
    if (body == null) {
      exchange.sendResponseHeaders(status, -1);
      return;
    }
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().add("Content-Type", status == 200 && body.startsWith("OK") ? "text/plain" : "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
  }

  @Override
  public void close() {
    try {
      mySocket.close();
    }
    catch (IOException ignored) {
    }
    myRuns.values().forEach(run -> run.ended.countDown());
    myServer.stop(0);
    myThreads.shutdown();
    setConfiguredServers(List.of());
  }
}
