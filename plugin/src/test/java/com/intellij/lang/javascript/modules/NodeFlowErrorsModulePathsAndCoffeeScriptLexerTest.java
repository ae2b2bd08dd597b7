/*
 * Covers four separate pieces. The literate CoffeeScript lexer treats unindented prose as block
 * comments and indented lines as code. JSNonJavaScriptFilePathStrategy sets import rules by
 * extension. FlowJSErrorsParser turns Flow's JSON output into annotations. FlowJSHighlightingCache
 * keeps language-server diagnostics per file. flowOutput builds Flow JSON holding one infer error
 * in a.js that refers to b.js and one lint warning in c.js.
 */
package com.intellij.lang.javascript.modules;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.intellij.lang.javascript.flow.FlowJSErrorsParser;
import com.intellij.lang.javascript.flow.lsp.FlowJSHighlightingCache;
import com.intellij.lang.javascript.integration.JSAnnotationError;
import com.intellij.lang.javascript.modules.extensions.JSNonJavaScriptFilePathStrategy;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileFactory;
import org.bralarex.lang.lexer.CoffeeScriptLiterateLexer;
import org.bralarex.lang.lexer.CoffeeScriptTokenTypes;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DiagnosticSeverity;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.Range;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Module path rules, Flow's error output and the literate CoffeeScript lexer. */
class NodeFlowErrorsModulePathsAndCoffeeScriptLexerTest {
  /**
   * Drains the lexer from wherever it was started. Block comments are recorded as raw text, and
   * the lexer must then be in the first-level comment state. Every other token is recorded as
   * "code:" plus its trimmed text, so whitespace tokens show as "code:".
   */
  private static List<String> comments(CoffeeScriptLiterateLexer lexer) {
    List<String> result = new ArrayList<>();
    // A null token type marks the end of the range given to start.
    for (; lexer.getTokenType() != null; lexer.advance()) {
      if (lexer.getTokenType() == CoffeeScriptTokenTypes.BLOCK_COMMENT) {
        assertEquals(CoffeeScriptLiterateLexer.FIRST_LEVEL_BLOCK_COMMENT_STATE, lexer.getState());
        result.add(lexer.getTokenText());
      }
      else {
        result.add("code:" + lexer.getTokenText().trim());
      }
    }
    return result;
  }

  @Test
  void literateTextIsOneCommentAndIndentedLinesAreCode() {
    String text = "Intro text\n    x = 1\nMore words\n";
    CoffeeScriptLiterateLexer lexer = new CoffeeScriptLiterateLexer();
    lexer.start(text, 0, text.length(), 0);
    // The first comment ends before its newline, which goes with the indent into a whitespace
    // token shown as "code:". The indented line splits into x, =, 1 and the spaces between them.
    // The final prose comment keeps its trailing newline.
    assertEquals(List.of("Intro text", "code:", "code:x", "code:", "code:=", "code:", "code:1", "code:", "More words\n"), comments(lexer));

    // started inside a line, the lexer takes the kind of that line
    lexer.start(text, text.indexOf("x ="), text.length(), 0);
    assertEquals("code:x", comments(lexer).get(0));
    lexer.start(text, text.indexOf("More"), text.length(), 0);
    // Starting at "More", the rest is a single comment.
    assertEquals(List.of("More words\n"), comments(lexer));
  }

  @Test
  void styleAndDataFilesKeepTheirExtensionAndAreNotImportedThroughTheirDirectory() {
    PsiElement place = PsiFileFactory.getInstance(null).createFileFromText("main.js", "");
    JSNonJavaScriptFilePathStrategy strategy = new JSNonJavaScriptFilePathStrategy();
    // Style files such as .scss must keep their extension in import paths.
    assertEquals(JSModuleNameInfo.ExtensionSettings.FORCE_EXTENSION, strategy.getPathSettings(place, ".scss", false));
    assertNull(strategy.getPathSettings(place, ".ts", true));
    // The upper-case .JSON gets null, the same as .ts.
    assertNull(strategy.getPathSettings(place, ".JSON", true));
    // A .json file cannot be imported through its directory, while a .js file can.
    assertFalse(strategy.isDirectoryImportAvailable(place, ".json", false));
    assertTrue(strategy.isDirectoryImportAvailable(place, ".js", false));
  }

  private static JsonObject flowOutput(String version) {
    String loc = "{\"start\":{\"line\":3,\"column\":5,\"offset\":20},\"end\":{\"line\":3,\"column\":9,\"offset\":24}}";
    String refLoc = "{\"start\":{\"line\":2,\"column\":3,\"offset\":10},\"end\":{\"line\":2,\"column\":8,\"offset\":16}}";
    return JsonParser.parseString("{\"flowVersion\":\"" + version + "\",\"passed\":false,\"errors\":[" +
      "{\"kind\":\"infer\",\"level\":\"error\",\"message\":[{\"descr\":\"Cannot assign `1` to `x` because number <is> incompatible\"," +
      "\"type\":\"Blame\",\"path\":\"/p/src/a.js\",\"loc\":" + loc + "}]," +
      "\"extra\":[{\"message\":[{\"descr\":\"References:\",\"type\":\"Blame\"}],\"children\":[{\"message\":[{\"descr\":\"number\"," +
      "\"type\":\"Blame\",\"path\":\"/p/src/b.js\",\"loc\":" + refLoc + "}]}]}]}," +
      "{\"kind\":\"lint\",\"level\":\"warning\",\"message\":[{\"descr\":\"Unused suppression\",\"type\":\"Blame\",\"path\":\"/p/src/c.js\"," +
      "\"loc\":" + loc + "}]}]}").getAsJsonObject();
  }

  @Test
  void flowErrorsOfTheTargetFileBecomeAnnotationsWithTheirPlaceAndReferences() {
    // With a.js as the target, the c.js warning is dropped, and paths are shown relative to the
    // root /p.
    List<JSAnnotationError> errors = FlowJSErrorsParser.Companion.parseFlowErrors("/p/src/a.js", "/p", flowOutput("0.80.0"));
    assertEquals(1, errors.size());
    JSAnnotationError error = errors.get(0);
    assertEquals("Cannot assign `1` to `x` because number <is> incompatible", error.getDescription());
    assertEquals("/p/src/a.js", error.getAbsoluteFilePath());
    assertEquals(JSAnnotationError.ERROR_CATEGORY, error.getCategory());
    // Line and column are taken from loc.start unchanged: 3 and 5.
    assertEquals(3, error.getLine());
    assertEquals(5, error.getColumn());
    // The description is HTML-escaped ("<is>" becomes "&lt;is&gt;") and prefixed "Flow: ". Each
    // reference follows as "number: " and a link whose target is absolute path:line:column and
    // whose text is the root-relative path and line, here src/b.js:2.
    assertEquals("Flow: Cannot assign `1` to `x` because number &lt;is&gt; incompatible<br/><br/>References:<br/>number: " +
                 "<a href='#navigation_logical//p/src/b.js:2:3'>src/b.js:2</a>", error.getTooltipText());

    // without a target file every error is kept; the old format (before 0.66) links the description itself
    List<JSAnnotationError> all = FlowJSErrorsParser.Companion.parseFlowErrors(null, "/p", flowOutput("0.50.0"));
    // With a null target both errors are kept, the lint warning under the "warning" category.
    // Version 0.50.0 selects the old layout, where the description itself is the link to 3:5.
    assertEquals(List.of("error", "warning"), all.stream().map(JSAnnotationError::getCategory).toList());
    assertTrue(all.get(0).getTooltipText().startsWith("Flow: <a href='#navigation_logical//p/src/a.js:3:5'>Cannot assign"));
  }

  @Test
  void flowServerDiagnosticsReplaceTheFileErrorsAsOneBasedAnnotations() {
    // The cache is registered under this disposable, which finally disposes.
    Disposable parent = Disposer.newDisposable();
    try {
      FlowJSHighlightingCache cache = new FlowJSHighlightingCache(ProjectManager.getInstance().getDefaultProject(), parent);
      Diagnostic unused = new Diagnostic(new Range(new Position(0, 4), new Position(0, 7)), "Unused suppression", DiagnosticSeverity.Warning, "flow");
      Diagnostic wrong = new Diagnostic(new Range(new Position(2, 0), new Position(2, 3)), "Cannot call", DiagnosticSeverity.Error, "flow");
      cache.publishDiagnostics(new PublishDiagnosticsParams("file:///p/a.js", List.of(unused, wrong)));
      cache.publishDiagnostics(new PublishDiagnosticsParams("file:///p/b.js", List.of(wrong)));
      List<JSAnnotationError> errors = cache.getAllHighlights();
      // a.js's two diagnostics come first in the order published, then b.js's one.
      assertEquals(List.of("warning", "error", "error"), errors.stream().map(JSAnnotationError::getCategory).toList());
      assertEquals("/p/a.js", errors.get(0).getAbsoluteFilePath());
      assertEquals(1, errors.get(0).getLine());
      assertEquals(5, errors.get(0).getColumn());

      // a new list replaces the file's errors; an empty one clears them
      cache.publishDiagnostics(new PublishDiagnosticsParams("file:///p/a.js", List.of()));
      // Publishing an empty list for a.js removes its entries and leaves only b.js.
      assertEquals(List.of("/p/b.js"), cache.getAllHighlights().stream().map(JSAnnotationError::getAbsoluteFilePath).toList());
    }
    finally {
      Disposer.dispose(parent);
    }
  }
}
