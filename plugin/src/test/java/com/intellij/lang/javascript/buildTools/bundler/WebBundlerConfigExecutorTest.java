/*
 * Runs a real node on a bundler config through WebBundlerConfigExecutor, using a small executor
 * subclass that supplies the node command line and parses the JSON that node prints. Before each
 * test node is made the project's interpreter, or the test is skipped when node is missing; the
 * previous interpreter is put back afterwards. loadConfig starts node and hands the output after
 * the marker to parseJsonResult. It stamps the result with the path, timestamp, bundler id and
 * version. When evaluation fails, the message comes through getErrorDetails, which the subclass
 * records.
 */
package com.intellij.lang.javascript.buildTools.bundler;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.javascript.nodejs.execution.NodeTargetRun;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/** A bundler config evaluated by node through the web bundler config executor: its resolve section read back, and a failing config. */
class WebBundlerConfigExecutorTest {
  private static final String NODE = "/usr/bin/node";
  private final Project project = ProjectManager.getInstance().getDefaultProject();
  /**
   * Set in useNode and restored in restoreInterpreter.
   */
  private NodeJsInterpreterRef previousInterpreter;

  /** A webpack-like executor: node loads the config (an object or a function of the environment) and prints its resolve section after the marker. */
  private static final class WebpackLikeExecutor extends WebBundlerConfigExecutor {
    /**
     * Each call to getErrorDetails adds its result here.
     */
    final List<String> errorDetails = new ArrayList<>();

    WebpackLikeExecutor(Project project) {
      // This id comes back from the stamped config's getBundlerId.
      super(project, "webpack-like");
    }

    @Override
    protected void configureCommandLine(@NotNull NodeTargetRun targetRun, @NotNull String path, @NotNull String workingDir, boolean isESM) {
      // The loader requires the config at process.argv[1] and calls it with NODE_ENV when it
      // exports a function. It prints loaded, then the marker, a newline and the resolve section
      // as JSON, so some output precedes the marker.
      String loader = "const c = require(process.argv[1]); const r = typeof c === 'function' ? c(process.env.NODE_ENV) : c;" +
                      "console.log('loaded'); console.log(" + quote(getMarker()) + " + '\\n' + JSON.stringify({" +
                      "alias: (r.resolve || {}).alias || {}, extensions: (r.resolve || {}).extensions || [], output: (r.output || {}).path}))";
      targetRun.getCommandLineBuilder().addParameters("-e", loader);
      // Under node -e, the first argument after the script becomes process.argv[1], which is where
      // the loader takes the config path from.
      targetRun.getCommandLineBuilder().addParameter(targetRun.path(path));
    }

    @Override
    protected @NotNull WebBundlerConfig parseJsonResult(@NotNull String result, @NotNull NodeTargetRun targetRun) {
      JsonObject json = JsonParser.parseString(result).getAsJsonObject();
      Map<String, WebBundlerResolveAlias> alias = new LinkedHashMap<>();
      json.getAsJsonObject("alias").entrySet().forEach(e -> {
        // A trailing dollar marks an exact alias: "vue$" becomes the name vue with exact set to
        // true.
        boolean exact = e.getKey().endsWith("$");
        String name = exact ? e.getKey().substring(0, e.getKey().length() - 1) : e.getKey();
        // Each alias target is turned back into a local path through convertPathToLocal.
        alias.put(name, new WebBundlerResolveAlias(List.of(convertPathToLocal(e.getValue().getAsString(), targetRun)), exact));
      });
      List<String> extensions = new ArrayList<>();
      json.getAsJsonArray("extensions").forEach(e -> extensions.add(e.getAsString()));
      // JSON.stringify drops a property whose value is undefined, so a config without output.path
      // has no output key and gets null here.
      String output = json.has("output") ? json.get("output").getAsString() : null;
      // Roots and modules are not read, so both lists are empty.
      return new WebBundlerConfig(new WebBundlerResolve(alias, List.of(), List.of(), extensions), output);
    }

    @Override
    protected @NotNull String getErrorDetails(@NotNull ProcessOutput output) {
      String details = super.getErrorDetails(output);
      errorDetails.add(details);
      return details;
    }

    private static String quote(String s) {
      // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
      // not doubled again: a'b becomes 'a\'b'.
      return "'" + s.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }
  }

  @BeforeEach
  void useNode() {
    // A missing node skips the test rather than failing it.
    assumeTrue(Files.isExecutable(Path.of(NODE)), "node is not installed at " + NODE);
    NodeJsInterpreterManager manager = NodeJsInterpreterManager.getInstance(project);
    previousInterpreter = manager.getInterpreterRef();
    manager.setInterpreterRef(NodeJsInterpreterRef.create(new NodeJsLocalInterpreter(NODE)));
  }

  @AfterEach
  void restoreInterpreter() {
    // With no previous interpreter, the one set in useNode stays.
    if (previousInterpreter != null) NodeJsInterpreterManager.getInstance(project).setInterpreterRef(previousInterpreter);
  }

  @Test
  void aConfigIsEvaluatedByNodeInDevelopmentModeAndItsResolveSectionReadAfterTheMarker(@TempDir Path dir) throws Exception {
    Path config = Files.writeString(dir.resolve("webpack.config.js"),
                                    "const path = require('path');\n" +
                                    "module.exports = (env) => ({\n" +
                                    "  resolve: {alias: {'@': path.resolve(__dirname, 'src'), 'vue$': 'vue/dist/vue.esm.js'},\n" +
                                    "            extensions: env === 'development' ? ['.ts', '.js'] : []},\n" +
                                    "  output: {path: path.resolve(__dirname, 'dist')}\n" +
                                    "});\n");
    // The arguments are the config path, its timestamp and the working directory.
    WebBundlerStampedConfig stamped = new WebpackLikeExecutor(project).loadConfig(config.toString(), 42L, dir.toString());

    assertEquals(42L, stamped.getTimestamp());
    assertEquals(WebBundlerConfigExecutor.VERSION, stamped.getVersion());
    assertEquals(config.toString(), stamped.getPath());
    assertEquals("webpack-like", stamped.getBundlerId());
    WebBundlerConfig result = stamped.getConfig();
    // The '@' target was made absolute by path.resolve and is not exact; 'vue$' keeps its text and
    // is exact.
    assertEquals(Map.of("@", new WebBundlerResolveAlias(List.of(dir.resolve("src").toString()), false),
                        "vue", new WebBundlerResolveAlias(List.of("vue/dist/vue.esm.js"), true)), result.getResolve().getAlias());
    // These are the development-branch extensions, so NODE_ENV reached the config as development.
    assertEquals(List.of(".ts", ".js"), result.extensions());
    assertEquals(dir.resolve("dist").toString(), result.getOutput());
    assertFalse(result.isEmpty());
  }

  @Test
  void aConfigThatFailsGivesAnEmptyConfigStampedWithTheFileAndTheErrorDetails(@TempDir Path dir) throws Exception {
    // The config throws while being required, so node fails before printing the marker.
    Path config = Files.writeString(dir.resolve("webpack.config.js"), "throw new TypeError('no loader for .vue files');\n");
    WebpackLikeExecutor executor = new WebpackLikeExecutor(project);
    WebBundlerStampedConfig stamped = executor.loadConfig(config.toString(), 7L, dir.toString());

    // A failed evaluation still returns a stamped config, with empty contents.
    assertTrue(stamped.getConfig().isEmpty());
    assertEquals(7L, stamped.getTimestamp());
    assertEquals(config.toString(), stamped.getPath());
    // Only the error message is kept, without the error type or the stack.
    assertEquals(List.of("no loader for .vue files"), executor.errorDetails);

    // An empty path with no working directory gives no path and a timestamp of -1, not the 1
    // passed in.
    WebBundlerStampedConfig noPath = executor.loadConfig("", 1L, null);
    assertNull(noPath.getPath());
    assertEquals(-1L, noPath.getTimestamp());
  }
}
