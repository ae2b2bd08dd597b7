/*
 * Each test builds a JSLanguageExternalCompilerImpl over the in-memory CompilerProcess, which
 * parses and records every JSON command written to it and answers inside the same
 * writeWithCallback call. A test's compiler shares the default project and one tool window
 * manager, and stop disposes it after the test. The first test follows one file through a compile,
 * a cache hit, a skipped compile and a recompile at a newer stamp, counting recorded commands at
 * each step. The other tests check a command built from a file list, a process that refuses to
 * start, and a compiler used after disposal.
 */
package com.intellij.lang.typescript.compiler;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.lang.javascript.compiler.JSCompilerCompileResultProcessor;
import com.intellij.lang.javascript.compiler.JSLanguageCompilerResult;
import com.intellij.lang.javascript.compiler.JSLanguageCompilerResultContainer;
import com.intellij.lang.javascript.compiler.JSLanguageExternalCompiler;
import com.intellij.lang.javascript.compiler.JSLanguageExternalCompilerImpl;
import com.intellij.lang.javascript.compiler.protocol.JSLanguageCompilerAnswer;
import com.intellij.lang.javascript.compiler.protocol.JSLanguageCompilerAnswerConsumer;
import com.intellij.lang.javascript.compiler.protocol.JSLanguageCompilerProtocol;
import com.intellij.lang.javascript.compiler.ui.JSLanguageCompilerToolWindowManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.Disposer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A TypeScript file compiled through the external compiler: the compile request built for one .ts file, the JSON command
 * the compiler process gets, its answer turned into errors and shown in the compiler tool window, and the time-stamp rules
 * that decide which files are sent again and when a cached answer is reused. The compiler process is played by a
 * protocol that answers as the Node compiler does.
 */
class TypeScriptExternalCompilerTest {
  /**
   * Builds each result container from the answer's JSON element; every compile call in these tests
   * passes it, so a cached container can be compared by identity.
   */
  private static final JSCompilerCompileResultProcessor RESULTS = answer -> JSLanguageCompilerResult.build(answer.getElement());

  /**
   * The default project needs no setup here; the tool window manager gets null for its last two
   * arguments, and the tests read its error lists back.
   */
  private final Project project = ProjectManager.getInstance().getDefaultProject();
  private final JSLanguageCompilerToolWindowManager toolWindow = new JSLanguageCompilerToolWindowManager(project, "TypeScript Compiler", null, null);
  /**
   * Set by each test that creates a compiler and disposed in stop; it stays null in the
   * command-building test, which stop then skips.
   */
  private JSLanguageExternalCompilerImpl compiler;

  /** Answers every command with what {@code answers} makes of its JSON data, as the compiler process would. */
  private static final class CompilerProcess implements JSLanguageCompilerProtocol {
    /**
     * Commands in the order they were written; the tests count them to show that a cached or
     * skipped compile wrote nothing.
     */
    final List<JsonObject> commands = new ArrayList<>();
    /**
     * Turns the parsed command into raw answer text; the tests ignore the command and return a
     * fixed answer.
     */
    final Function<JsonObject, String> answers;
    /**
     * When non-null, the process refuses to start: no handler is made and this text is reported as
     * the initialize error.
     */
    final String startError;

    CompilerProcess(Function<JsonObject, String> answers, String startError) {
      this.answers = answers;
      this.startError = startError;
    }

    @Override
    public @Nullable ProcessHandler createCompilerProcessAndConnection() {
      // A null handler marks a failed start; otherwise the handler has no input stream, because
      // commands reach this class only through writeWithCallback.
      return startError != null ? null : new ProcessHandler() {
        @Override
        public @Nullable OutputStream getProcessInput() {
          return null;
        }
      };
    }

    @Override
    public void writeWithCallback(@NotNull String command, @NotNull String data, @NotNull JSLanguageCompilerAnswerConsumer callable) {
      // Parsed before it is recorded so that tests can read fields such as filesToCompile; data
      // that is not a JSON object would throw here.
      JsonObject json = JsonParser.parseString(data).getAsJsonObject();
      commands.add(json);
      // The answer is handed back before writeWithCallback returns.
      callable.consume(new JSLanguageCompilerAnswer(answers.apply(json)));
    }

    @Override
    public @Nullable String getInitializeError() {
      return startError;
    }

    @Override
    public void dispose() {
    }
  }

  @AfterEach
  void stop() {
    // Null when the test built no compiler, as in the command-building test.
    if (compiler != null) Disposer.dispose(compiler);
  }

  private static String typeError(String file) {
    return "{\"command\":\"compile\",\"dataArray\":[{\"filename\":\"" + file.replace("\\", "\\\\") + "\"," +
           "\"message\":\"Type 'string' is not assignable to type 'number'.\",\"line\":1,\"column\":5,\"category\":\"error\"}]," +
           "\"compiledFiles\":[\"" + file.replace("\\", "\\\\") + "\"]}";
  }

  @Test
  void compilesAnUnsavedTypeScriptFileAndShowsItsErrors(@TempDir Path dir) throws Exception {
    Path file = Files.writeString(dir.resolve("a.ts"), "let a: number = 1;\n");
    String path = file.toString();
    // Every command gets the same type error for this file, whatever it asked.
    CompilerProcess process = new CompilerProcess(json -> typeError(path), null);
    compiler = new JSLanguageExternalCompilerImpl(project, process, toolWindow);

    // the annotator's request: one file at its document stamp, with the unsaved editor text
    Map<String, Long> stamps = new HashMap<>(Map.of(path, 7L));
    // The stamps go in a HashMap because the list-based test shows
    // updateCompileTimeStampsAndReturnCommand removing entries from its map; "default" comes back
    // as the command's compilerId.
    TypeScriptCompileInfo info = new TypeScriptCompileInfo(stamps, Map.of(path, "let a: number = \"x\";\n"), true, true, null, "default");
    // Waiting with a timeout fails the test instead of hanging if no answer ever arrives.
    JSLanguageCompilerResultContainer result = compiler.compile(info, RESULTS).get(10, TimeUnit.SECONDS);

    // A successful start leaves STARTED, against the ERROR_OR_TIMEOUT of a failed start.
    assertEquals(JSLanguageExternalCompiler.State.STARTED, compiler.getState());
    JsonObject command = process.commands.get(0);
    assertEquals("compile", command.get("command").getAsString());
    assertEquals("default", command.get("compilerId").getAsString());
    assertEquals(path, command.getAsJsonArray("filesToCompile").get(0).getAsString());
    assertEquals("let a: number = \"x\";\n", command.getAsJsonObject("unsavedFilesContent").get(path).getAsString());
    // The request asks for no compiled-file list, yet the list in this answer is still read back
    // below.
    assertFalse(command.get("returnCompiledFiles").getAsBoolean());

    JSLanguageCompilerResult error = result.getCompiledResults().get(0);
    assertEquals(path, error.myFileAbsoluteSystemDependPath);
    assertEquals(0, error.myLine);
    assertEquals(4, error.myColumn);
    assertEquals(List.of(path), result.getCompiledFiles());
    // The same errors are pushed to the tool window.
    assertEquals(result.getCompiledResults(), toolWindow.getCurrentErrors());

    // the same file at the same stamp: the cached answer, no second command
    assertSame(result, compiler.compile(info, RESULTS).get(10, TimeUnit.SECONDS));
    // Still one: the cache hit wrote nothing to the process.
    assertEquals(1, process.commands.size());
    // the compile queue's request at that stamp gets the cached answer too; with cache reads off it sends nothing
    TypeScriptCompileInfo queued = new TypeScriptCompileInfo(new HashMap<>(Map.of(path, 7L)), null, false, true, null, "default");
    assertSame(result, compiler.compile(queued, RESULTS).get(10, TimeUnit.SECONDS));
    TypeScriptCompileInfo unchanged = new TypeScriptCompileInfo(new HashMap<>(Map.of(path, 7L)), null, false, false, null, "default");
    assertNull(compiler.compile(unchanged, RESULTS).get(10, TimeUnit.SECONDS));
    assertEquals(1, process.commands.size());
    // a later stamp is compiled again
    TypeScriptCompileInfo edited = new TypeScriptCompileInfo(new HashMap<>(Map.of(path, 8L)), null, false, true, null, "default");
    assertNotNull(compiler.compile(edited, RESULTS).get(10, TimeUnit.SECONDS));
    // Only stamp 8, newer than the cached 7, raised the count to two; every compile before it
    // reused the cache or was skipped.
    assertEquals(2, process.commands.size());
  }

  @Test
  void filesGivenAsAListAreAlwaysSentAgainAndForgetTheirStamp() {
    // Mutable so that the call can drop entries; a.ts has stamp 3 and b.ts has stamp 4.
    Map<String, Long> compiled = new HashMap<>(Map.of("/p/a.ts", 3L, "/p/b.ts", 4L));
    // A tsconfig path is passed where the other tests pass "default", and it comes back as the
    // command's compilerId.
    TypeScriptCompileInfo info = new TypeScriptCompileInfo(List.of("/p/a.ts"), null, "/p/tsconfig.json");

    // The returned command is serialized with Gson so that it is checked under the same JSON keys
    // the first test reads.
    TypeScriptCompilerCommandToCompileView command = TypeScriptCompilerCommandToCompileView.of(info.updateCompileTimeStampsAndReturnCommand(compiled));
    assertEquals(List.of("/p/a.ts"), command.files);
    assertEquals("/p/tsconfig.json", command.compilerId);
    // a.ts was listed, so its stamp 3 is removed; b.ts was not listed and keeps 4.
    assertEquals(Map.of("/p/b.ts", 4L), compiled);
    // the cache key is the one file's path; with several files there is none
    assertEquals("/p/a.ts", info.getCacheKey());
    assertNull(new TypeScriptCompileInfo(List.of("/p/a.ts", "/p/b.ts"), null, "default").getCacheKey());
    // nothing listed and no forced compile: no command at all
    assertNull(new TypeScriptCompileInfo(List.of(), null, "default").updateCompileTimeStampsAndReturnCommand(compiled));
  }

  @Test
  void aCompilerThatCannotStartCompilesNothingAndSaysWhy() throws Exception {
    // The answer function would give an empty object, but the start error means no command is ever
    // written.
    CompilerProcess process = new CompilerProcess(json -> "{}", "node was not found");
    compiler = new JSLanguageExternalCompilerImpl(project, process, toolWindow);
    TypeScriptCompileInfo info = new TypeScriptCompileInfo(List.of("/p/a.ts"), null, "default");

    // The future completes with null rather than failing.
    assertNull(compiler.compile(info, RESULTS).get(10, TimeUnit.SECONDS));
    assertEquals(JSLanguageExternalCompiler.State.ERROR_OR_TIMEOUT, compiler.getState());
    assertTrue(process.commands.isEmpty());
    // The start error reaches the tool window as a project-level error behind a fixed prefix.
    assertEquals("Cannot start compiler process: node was not found", toolWindow.getProjectErrors().get(0).myErrorText);
  }

  @Test
  void aDisposedCompilerCompilesNothing() {
    compiler = new JSLanguageExternalCompilerImpl(project, new CompilerProcess(json -> "{}", null), toolWindow);
    // Disposed before any compile; because the field is set, stop disposes it a second time after
    // the test.
    Disposer.dispose(compiler);
    TypeScriptCompileInfo info = new TypeScriptCompileInfo(List.of("/p/a.ts"), null, "default");

    // Unlike a failed start, no future comes back at all: both compile overloads return null
    // directly.
    assertNull(compiler.compile(info, RESULTS));
    assertNull(compiler.compile(info));
  }

  /** The command's JSON data as the compiler process reads it. */
  private record TypeScriptCompilerCommandToCompileView(List<String> files, String compilerId) {
    static TypeScriptCompilerCommandToCompileView of(Object command) {
      // Gson writes the command's fields, so filesToCompile and compilerId are read under the
      // names the process sees.
      JsonObject json = new com.google.gson.Gson().toJsonTree(command).getAsJsonObject();
      List<String> files = new ArrayList<>();
      json.getAsJsonArray("filesToCompile").forEach(e -> files.add(e.getAsString()));
      return new TypeScriptCompilerCommandToCompileView(files, json.get("compilerId").getAsString());
    }
  }
}
