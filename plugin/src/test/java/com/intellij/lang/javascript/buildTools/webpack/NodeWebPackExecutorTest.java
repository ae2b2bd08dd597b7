/*
 * Tests the webpack support against a project opened on a temporary directory and evaluated with
 * the node at /usr/bin/node; without it every test is skipped. Before each test the directory gets
 * package.json and three source files, and a message bus subscriber queues the notifications of
 * the "webpack" group. evaluate writes webpack.config.js, tells WebPackConfigCache it changed and
 * waits for the notification that evaluation shows. The tests then check the resulting
 * WebPackConfig, where the imports of src/app.js resolve through its aliases, the output directory
 * the exclude policy reports, and what the notification's link opens.
 */
package com.intellij.lang.javascript.buildTools.webpack;

import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.javascript.JSFileTypesForTests;
import com.intellij.notification.Notification;
import com.intellij.notification.Notifications;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.roots.impl.DirectoryIndexExcludePolicy;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.messages.MessageBusConnection;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.swing.event.HyperlinkEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/** The registered webpack config cache evaluating a config file of a project on disk with node, and what the evaluated config drives. */
class NodeWebPackExecutorTest {
  private static final String NODE = "/usr/bin/node";
  /**
   * The config body is used both as an exported object and as the value an exported function
   * returns; path comes from the require that evaluate puts in front of it.
   */
  private static final String CONFIG = "{\n" +
    "  mode: 'development', entry: './src/app.js',\n" +
    "  output: {path: path.resolve(__dirname, 'dist'), filename: 'js/[name].js'},\n" +
    "  resolve: {alias: {'@lib': path.resolve(__dirname, 'src/lib'), 'theme$': path.resolve(__dirname, 'src/theme/index.js')},\n" +
    "            extensions: ['.js', '.json']}\n" +
    "}";
  @TempDir Path dir;
  /**
   * Filled from the message bus thread and drained by evaluate, so a queue that blocks on poll is
   * used.
   */
  private final BlockingQueue<Notification> shown = new LinkedBlockingQueue<>();
  private MessageBusConnection connection;
  private Project project;

  @BeforeEach
  void openTheProject() throws Exception {
    // The node path is fixed, so the tests only run on a machine with an executable node at
    // /usr/bin/node.
    assumeTrue(Files.isExecutable(Path.of(NODE)), "node is not installed at " + NODE);
    // Registers the JavaScript file types, so src/app.js is parsed into the ES6 import elements
    // that importTargets walks.
    JSFileTypesForTests.register();
    write("package.json", "{\"name\": \"app\"}");
    write("src/lib/format.js", "export function fmt(x) { return '$' + x; }\n");
    write("src/theme/index.js", "export default {};\n");
    // Three imports: one resolved through the '@lib' alias prefix, one through the 'theme$' alias,
    // and '@lib/nothing', which names no file and so must resolve to nothing.
    write("src/app.js", "import { fmt } from '@lib/format';\nimport theme from 'theme';\nimport nothing from '@lib/nothing';\n");
    connection = ApplicationManager.getApplication().getMessageBus().connect();
    // Only notifications of the webpack group are queued; others on the topic are ignored.
    connection.subscribe(Notifications.TOPIC, n -> { if (n.getGroupId().equals("webpack")) shown.add(n); });
    project = ProjectManager.getInstance().openProject(dir);
    // The interpreter is set on the opened project, which is where the evaluation takes node from.
    NodeJsInterpreterManager.getInstance(project).setInterpreterRef(NodeJsInterpreterRef.create(new NodeJsLocalInterpreter(NODE)));
  }

  @AfterEach
  void disconnect() {
    // Guarded because the connection stays null when the assumption skips the test before
    // connecting.
    if (connection != null) connection.disconnect();
  }

  private void write(String path, String text) throws Exception {
    Path file = dir.resolve(path);
    Files.createDirectories(file.getParent());
    Files.writeString(file, text);
  }

  /** Writes webpack.config.js, tells the cache it changed, and answers the notification its evaluation shows. */
  private Notification evaluate(String config) throws Exception {
    write("webpack.config.js", "const path = require('path');\n" + config);
    project.getService(WebPackConfigCache.class).configChanged();
    // Waits up to 30 seconds for the evaluation to finish; a null result fails the test with its
    // message.
    Notification notification = shown.poll(30, TimeUnit.SECONDS);
    assertNotNull(notification, "no webpack notification");
    return notification;
  }

  /** Where each import of src/app.js resolves to, relative to the project ("" for nothing). */
  private List<String> importTargets() {
    PsiFile app = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByIoFile(dir.resolve("src/app.js").toFile()));
    // Each import's from clause gives the path of its first resolved file, made relative by
    // cutting the base path and the following '/', or "" when nothing resolves.
    return PsiTreeUtil.findChildrenOfType(app, ES6FromClause.class).stream()
      .map(from -> from.resolveReferencedElements().stream().map(e -> ((PsiFileSystemItem)e).getVirtualFile().getPath())
        .map(p -> p.substring(project.getBasePath().length() + 1)).findFirst().orElse(""))
      .toList();
  }

  private void assertEvaluated() {
    WebPackConfig config = WebPackConfigManager.getInstance(project).config();
    assertEquals(Map.of("@lib", dir.resolve("src/lib").toString(), "theme$", dir.resolve("src/theme/index.js").toString()),
                 config.getResolve().getAlias());
    assertEquals(List.of(".js", ".json"), config.getResolve().getExtensions());
    // The output path is made absolute from __dirname while the file name pattern is kept as
    // written.
    assertEquals(new WebPackOutput(dir.resolve("dist").toString(), "js/[name].js"), config.getOutput());
    assertEquals(List.of("src/lib/format.js", "src/theme/index.js", ""), importTargets());
  }

  @Test
  void aConfigIsEvaluatedSoImportsResolveThroughItsAliasesItsOutputIsExcludedAndItsNotificationOpensIt() throws Exception {
    Notification notification = evaluate("module.exports = " + CONFIG + ";\n");
    assertEvaluated();
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    WebPackExcludePolicy policy = (WebPackExcludePolicy)registry.getExtensions(DirectoryIndexExcludePolicy.EP_NAME.getName()).stream()
      .map(r -> registry.getInstance(r, project)).filter(WebPackExcludePolicy.class::isInstance).findFirst().orElseThrow();
    // The excluded URL is dist/js: the output path joined with the directory part of the file name
    // pattern 'js/[name].js'.
    assertArrayEquals(new String[]{"file://" + dir.resolve("dist/js")}, policy.getExcludeUrlsForProject());

    assertEquals("Module resolution rules from <a href='#'>webpack.config.js</a> are now used for coding assistance.", notification.getContent());
    // Activating the "#" link, as a click on webpack.config.js in the notification text would.
    notification.getListener().hyperlinkUpdate(notification, new HyperlinkEvent(this, HyperlinkEvent.EventType.ACTIVATED, null, "#"));
    // The link opens the config file, which becomes the selected file in the editor.
    assertEquals(dir.resolve("webpack.config.js").toString(), FileEditorManager.getInstance(project).getSelectedFiles()[0].getPath());
  }

  @Test
  void aConfigExportingAFunctionEvaluatesTheSame() throws Exception {
    evaluate("module.exports = (env, argv) => (" + CONFIG + ");\n");
    assertEvaluated();
  }

  @Test
  void aConfigThatThrowsGivesTheEmptyConfigAndAWarningNamingTheFileAndTheError() throws Exception {
    Notification warning = evaluate("throw new Error('no entry');\n");
    // When the config throws, the empty config is used instead of keeping an earlier one.
    assertTrue(WebPackConfigManager.getInstance(project).config().isEmpty());
    // Without aliases none of the three imports resolves, not even the one that resolved through
    // '@lib'.
    assertEquals(List.of("", "", ""), importTargets());
    // The warning has to name the file as a link and carry the text of the thrown error.
    assertTrue(warning.getContent().contains(">webpack.config.js</a>") && warning.getContent().contains("no entry"), warning.getContent());
  }
}
