/*
 * Checks how JSLanguageCompilerResult.build reads the compiler service's JSON reply into a
 * container of compiled file paths and diagnostics. The replies include one with a missing
 * position, one with an error field, and an empty object.
 */
package com.intellij.lang.javascript.compiler;

import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The external compiler's JSON answer read into diagnostics and the list of compiled files. */
class JSLanguageCompilerResultTest {
  @Test
  void diagnosticsAreReadWithZeroBasedPositions() {
    JSLanguageCompilerResultContainer container = JSLanguageCompilerResult.build(JsonParser.parseString(
      "{\"compiledFiles\": [\"/p/a.js\"], \"dataArray\": [" +
      "{\"filename\": \"/p/a.ts\", \"message\": \"Cannot find name 'x'.\", \"line\": 3, \"column\": 7, \"category\": \"error\"}," +
      "{\"message\": \"no position\", \"line\": null}]}"));
    assertEquals(List.of("/p/a.js"), container.getCompiledFiles());
    List<JSLanguageCompilerResult> results = container.getCompiledResults();
    assertEquals(new JSLanguageCompilerResult("Cannot find name 'x'.", "/p/a.ts", "error", 3, 7), results.get(0));
    assertEquals(2, results.get(0).myLine);
    assertEquals(6, results.get(0).myColumn);
    // A null line becomes -1, and a missing filename stays null.
    assertEquals(-1, results.get(1).myLine);
    assertNull(results.get(1).myFileAbsoluteSystemDependPath);
  }

  @Test
  void aFailedRequestGivesOneTextOnlyResult() {
    JSLanguageCompilerResultContainer container = JSLanguageCompilerResult.build(JsonParser.parseString("{\"error\": \"service died\"}"));
    // An error reply has no compiled files list at all rather than an empty one, and its text
    // becomes the message of the only result.
    assertNull(container.getCompiledFiles());
    assertEquals(List.of(new JSLanguageCompilerResult("service died", null, null, 0, 0)), container.getCompiledResults());
    assertTrue(JSLanguageCompilerResult.build(JsonParser.parseString("{}")).getCompiledResults().isEmpty());
  }
}
