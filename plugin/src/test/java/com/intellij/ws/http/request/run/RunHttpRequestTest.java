/*
 * Runs HTTP request files end to end against an in-process HttpServer bound to 127.0.0.1. Each
 * test builds or writes request text, finds the run line marker and invokes one of its actions. It
 * then checks what the server received, the console text, the history files and the globals set by
 * response handler scripts. Marker actions come from the runLineMarkerContributor extension point,
 * filtered to HttpRequestLineMarkerProvider. Every server is stopped in a finally block, so a
 * failed assertion does not leave it running. Tests use the default project unless they open a
 * temp directory as a project.
 */
package com.intellij.ws.http.request.run;

import com.intellij.execution.console.ConsoleViewWrapperBase;
import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.lineMarker.RunLineMarkerContributor;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.execution.ui.RunContentManager;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.ws.http.request.HttpRequestPsiFactory;
import com.intellij.ws.http.request.HttpRequestPsiFile;
import com.intellij.ws.http.request.psi.HttpMultipartField;
import com.intellij.ws.http.request.psi.HttpMultipartMessage;
import com.intellij.ws.http.request.psi.HttpRequest;
import com.intellij.ws.http.request.psi.HttpScheme;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.api.io.TempDir;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/** A request file runs from its run marker to a server on the loopback address: console, history and handler script. */
class RunHttpRequestTest {
  private final Project project = ProjectManager.getInstance().getDefaultProject();

  /**
   * Picks the HTTP request contributor from all registered run line marker contributors.
   * orElseThrow fails the test when it is not registered.
   */
  private static RunLineMarkerContributor marker() {
    return ExtensionPointName.<RunLineMarkerContributor>create("com.intellij.runLineMarkerContributor").getExtensionList().stream()
      .filter(HttpRequestLineMarkerProvider.class::isInstance).findFirst().orElseThrow();
  }

  /** A log directory that keeps the names of the files created in it. */
  private static final class LogDirectory extends VirtualFile {
    /**
     * Records each name passed to findOrCreateChildData, in call order, so the test can count and
     * match the response files a run creates.
     */
    final List<String> created = new ArrayList<>();

    @Override public String getName() { return "httpRequests"; }
    @Override public String getPath() { return "/work/p/.idea/httpRequests"; }
    @Override public boolean isDirectory() { return true; }
    /**
     * Returning null makes every child look absent, so each run has to create its file.
     */
    @Override public VirtualFile findChild(String name) { return null; }

    @Override
    public VirtualFile findOrCreateChildData(Object requestor, String name) {
      // Returns this directory itself as the new child; only the name is kept.
      created.add(name);
      return this;
    }
  }

  @Test
  void requestsRunFromTheMarkerToALocalServer() throws Exception {
    List<String> received = new CopyOnWriteArrayList<>();
    // Port 0 lets the system choose a free port, which the test reads back through getAddress.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      // Joins method and URI, the X-Token header, Content-Type and the UTF-8 body with "|" into
      // one string per exchange. A missing header reads as "null", as the second request shows.
      received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + "|" + exchange.getRequestHeaders().getFirst("X-Token") + "|" +
                   exchange.getRequestHeaders().getFirst("Content-Type") + "|" +
                   new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      byte[] answer = "{\"id\": 42}".getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("Content-Type", "application/json");
      // Status 201 with the exact body length. The console check expects "201 Created", and the
      // saved response name must contain ".201".
      exchange.sendResponseHeaders(201, answer.length);
      exchange.getResponseBody().write(answer);
      exchange.close();
    });
    server.start();
    try {
      String url = "http://127.0.0.1:" + server.getAddress().getPort();
      // Holds two requests separated by "###". The first is a JSON POST whose handler script
      // stores response.body.id as itemId. The second is a multipart POST with one field and a
      // closing boundary.
      HttpRequestPsiFile file = HttpRequestPsiFactory.createDummyFile(project,
        "POST " + url + "/items?kind=a\n" +
        "Content-Type: application/json\n" +
        "X-Token: t-1\n" +
        "\n" +
        "{\"name\": \"first\"}\n" +
        "\n" +
        "> <% client.global.set('itemId', String(response.body.id)); %>\n" +
        "\n" +
        "###\n" +
        "POST " + url + "/upload\n" +
        "Content-Type: multipart/form-data; boundary=\"WebAppBoundary\"\n" +
        "\n" +
        "--WebAppBoundary\n" +
        "Content-Disposition: form-data; name=\"field\"\n" +
        "\n" +
        "value\n" +
        "--WebAppBoundary--\n");
      HttpRequest[] requests = PsiTreeUtil.getChildrenOfType(file, HttpRequest.class);
      assertEquals(2, requests.length);
      // The parser must split the multipart body into two fields: the field with its headers and
      // value, and the closing boundary line on its own.
      HttpMultipartMessage multipart = PsiTreeUtil.findChildOfType(requests[1], HttpMultipartMessage.class);
      assertNotNull(multipart);
      List<HttpMultipartField> parts = PsiTreeUtil.getChildrenOfTypeAsList(multipart, HttpMultipartField.class);
      assertEquals(2, parts.size());
      assertTrue(parts.get(0).getText().startsWith("--WebAppBoundary\nContent-Disposition"), parts.get(0).getText());
      assertEquals("--WebAppBoundary--", parts.get(1).getText());

      LogDirectory directory = new LogDirectory();
      PsiDirectory psiDirectory = new PsiDirectory() {
        @Override public VirtualFile getVirtualFile() { return directory; }
      };
      // Points the history manager at a log file whose containing directory is the fake
      // LogDirectory, so saved responses are recorded by name.
      HttpRequestHistoryManager.getInstance(project).setLogFile(new HttpRequestPsiFile(new FileViewProvider() { }) {
        @Override public PsiDirectory getContainingDirectory() { return psiDirectory; }
        @Override public Project getProject() { return project; }
      });

      for (HttpRequest request : requests) {
        // The first child of the request's first child is the method token, where the marker sits.
        PsiElement method = request.getFirstChild().getFirstChild();
        RunLineMarkerContributor.Info info = marker().getInfo(method);
        assertNotNull(info);
        // actions[0] is the plain run; it is invoked with an event carrying an empty data map.
        info.actions[0].actionPerformed(new AnActionEvent(Map.of()));
      }

      // Each request must reach the server exactly once; on failure the message lists what did
      // arrive.
      assertEquals(2, received.size(), received.toString());
      assertEquals("POST /items?kind=a|t-1|application/json|{\"name\": \"first\"}", received.get(0));
      // The second request sets no X-Token, so the header reads "null". The multipart body goes
      // out as written, starting with the boundary line.
      assertTrue(received.get(1).startsWith("POST /upload|null|multipart/form-data; boundary=\"WebAppBoundary\"|--WebAppBoundary\n"), received.get(1));
      assertTrue(received.get(1).contains("name=\"field\"\n\nvalue\n--WebAppBoundary--"), received.get(1));

      List<RunContentDescriptor> shown = RunContentManager.getInstance(project).getAllDescriptors();
      // Each run adds a run content descriptor, and the second to last belongs to the first
      // request. Its console is a wrapper whose delegate ConsoleViewImpl holds the text.
      String console = ((ConsoleViewImpl)((ConsoleViewWrapperBase)shown.get(shown.size() - 2).getExecutionConsole()).getDelegate()).getText();
      // The console shows the request line, then a blank line, then the status line. It ends with
      // the body, a blank line and the response code.
      assertTrue(console.startsWith("POST " + url + "/items?kind=a\n\nHTTP/1.1 201 Created\n"), console);
      assertTrue(console.endsWith("{\"id\": 42}\n\nResponse code: 201"), console);
      assertEquals(2, directory.created.size());
      // One response file per run. The name is four digits, a dash, two digits, a dash, two
      // digits, "T", six digits, then the status 201 and ".txt".
      assertTrue(directory.created.get(0).matches("\\d{4}-\\d{2}-\\d{2}T\\d{6}\\.201\\.txt"), directory.created.get(0));
      // The first request's handler script ran on the response and stored the id 42 as the string
      // "42" in the project's global context.
      assertEquals("42", HttpRequestGlobalContext.getInstance(project).getValue("itemId"));
    }
    finally {
      server.stop(0);
    }
  }

  @Test
  void aRunWithAnEnvironmentFillsItsVariablesIn(@TempDir Path dir) throws Exception {
    List<String> received = new CopyOnWriteArrayList<>();
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      received.add(exchange.getRequestURI() + "|" + exchange.getRequestHeaders().getFirst("X-Token") + "|" +
                   new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      // Status 204 with length -1 sends no body.
      exchange.sendResponseHeaders(204, -1);
      exchange.close();
    });
    server.start();
    try {
      Files.createDirectories(dir.resolve("api"));
      // The env file beside the request defines two environment objects, "dev" and "prod", plus a
      // top-level number "size". "dev" sets host to the server address, a token containing "$1",
      // and a numeric id.
      Files.writeString(dir.resolve("api/http-client.env.json"), "{\"dev\": {\"host\": \"127.0.0.1:" + server.getAddress().getPort() +
                                                                  "\", \"token\": \"t-$1\", \"id\": 7}, \"prod\": {\"host\": \"x\"}, \"size\": 3}");
      // A truncated JSON file in another directory; the action list below shows it adds no
      // environment.
      Files.writeString(Files.createDirectories(dir.resolve("old")).resolve("http-client.env.json"), "{\"broken\": ");
      // Uses {{host}}, {{id}} and {{token}}, which "dev" defines, and {{none}}, which no
      // environment defines.
      Path requests = Files.writeString(dir.resolve("api/items.http"), "POST {{host}}/items/{{id}}\nX-Token: {{token}}\n\n{\"id\": {{id}}, \"n\": \"{{none}}\"}\n");
      // Opens the temp directory as a project, so the request and env files are found through the
      // virtual file system.
      Project project = ProjectManager.getInstance().openProject(dir);
      PsiFile file = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByIoFile(requests.toFile()));
      HttpRequest request = PsiTreeUtil.findChildOfType(file, HttpRequest.class);
      RunLineMarkerContributor.Info info = marker().getInfo(request.getFirstChild().getFirstChild());
      // The marker offers a run per environment (an entry that is no object, or a file that is no JSON, gives none).
      assertEquals(List.of("Run", "Run with 'dev' environment", "Run with 'prod' environment", "Run without environment"),
                   Arrays.stream(info.actions).map(action -> action.getTemplatePresentation().getText()).collect(Collectors.toList()));
      // actions[1] is "Run with 'dev' environment". The "$1" in the token reaches the header
      // literally, and the id 7 is filled into both the path and the body.
      info.actions[1].actionPerformed(new AnActionEvent(Map.of()));
      // A variable the environment lacks stays as written.
      assertEquals(List.of("/items/7|t-$1|{\"id\": 7, \"n\": \"{{none}}\"}"), received);
    }
    finally {
      server.stop(0);
    }
  }

  @Test
  void aRequestInAProjectFileIsLoggedWithItsResponseUnderTheProject(@TempDir Path dir) throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      byte[] answer = "{\"id\": 7}".getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("Content-Type", "application/json");
      exchange.sendResponseHeaders(200, answer.length);
      exchange.getResponseBody().write(answer);
      exchange.close();
    });
    server.start();
    try {
      String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/items/7";
      // The handler script stores response.body.id as "seen".
      Files.writeString(dir.resolve("api.http"), "GET " + url + "\n\n> <% client.global.set('seen', String(response.body.id)); %>\n");
      Project opened = ProjectManager.getInstance().openProject(dir);
      VirtualFile onDisk = LocalFileSystem.getInstance().findFileByIoFile(dir.resolve("api.http").toFile());
      HttpRequestPsiFile file = (HttpRequestPsiFile)PsiManager.getInstance(opened).findFile(onDisk);
      HttpRequest request = PsiTreeUtil.getChildOfType(file, HttpRequest.class);
      // The PSI found through the opened project must belong to it, so history and the global
      // context are looked up there and not in the default project.
      assertSame(opened, request.getProject());
      marker().getInfo(request.getFirstChild().getFirstChild()).actions[0].actionPerformed(new AnActionEvent(Map.of()));

      List<RunContentDescriptor> shown = RunContentManager.getInstance(opened).getAllDescriptors();
      // The last descriptor is taken as this run's console.
      String console = ((ConsoleViewImpl)((ConsoleViewWrapperBase)shown.get(shown.size() - 1).getExecutionConsole()).getDelegate()).getText();
      assertTrue(console.startsWith("GET " + url + "\n\nHTTP/1.1 200 OK\n"), console);
      assertEquals("7", HttpRequestGlobalContext.getInstance(opened).getValue("seen"));
      // For a file inside a project, history lives under .idea/httpRequests in the project
      // directory, next to the log file http-requests-log.http.
      Path history = dir.resolve(".idea/httpRequests");
      String log = Files.readString(history.resolve("http-requests-log.http"));
      assertTrue(log.startsWith("GET " + url), log);
      // try-with-resources closes the directory stream that Files.list opens.
      try (var saved = Files.list(history)) {
        // The saved response is the file whose name ends with the status and ".txt"; it holds the
        // raw body.
        Path response = saved.filter(p -> p.getFileName().toString().endsWith(".200.txt")).findFirst().orElseThrow();
        assertEquals("{\"id\": 7}", Files.readString(response));
        // The log links the response by its bare file name after "<> ", relative to the history
        // directory.
        assertTrue(log.contains("<> " + response.getFileName()), log);
      }
    }
    finally {
      server.stop(0);
    }
  }

  @Test
  void theMarkerSitsOnTheMethodElseOnTheScheme() {
    // A request with no method starts with its scheme, and the marker then sits on the scheme's
    // first leaf.
    PsiElement scheme = schemeOf("http://127.0.0.1/a\n");
    assertEquals("http", scheme.getText());
    assertNotNull(marker().getInfo(scheme));
    // The "://" separator is the scheme node's next sibling, not part of the scheme, and gets no
    // marker.
    PsiElement separator = scheme.getParent().getNextSibling();
    assertEquals("://", separator.getText());
    assertNull(marker().getInfo(separator));
    // When a method is present, the scheme gets no marker, so the marker is not duplicated.
    assertNull(marker().getInfo(schemeOf("GET http://127.0.0.1/a\n")));
  }

  /**
   * Parses the text as a dummy request file and returns the first leaf of its scheme node. It
   * throws NullPointerException when the text has no request or no scheme.
   */
  private PsiElement schemeOf(String text) {
    HttpRequest request = PsiTreeUtil.getChildOfType(HttpRequestPsiFactory.createDummyFile(project, text), HttpRequest.class);
    return PsiTreeUtil.findChildOfType(request, HttpScheme.class).getFirstChild();
  }
}
