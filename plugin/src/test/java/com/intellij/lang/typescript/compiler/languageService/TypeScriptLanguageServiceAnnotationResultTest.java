package com.intellij.lang.typescript.compiler.languageService;

import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.lang.javascript.flow.LogicalNavigationLinkHandler;
import com.intellij.lang.javascript.service.JSLanguageServiceUtil;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptDiagnosticsResponse;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The TypeScript service's diagnostics turned into the errors the editor shows: the text with its TS code, the
 * tooltip, the range, and the highlighting chosen by code and category.
 */
class TypeScriptLanguageServiceAnnotationResultTest {
  private static TypeScriptLanguageServiceAnnotationResult build(String diagnosticJson) {
    TypeScriptDiagnosticsResponse.DiagnosticsResponseDiagnostics diagnostic =
      JSLanguageServiceUtil.createGson(null).fromJson(diagnosticJson, TypeScriptDiagnosticsResponse.DiagnosticsResponseDiagnostics.class);
    return TypeScriptLanguageServiceAnnotationResult.buildAnnotation("/work/a.ts", diagnostic, null, null);
  }

  @Test
  void semanticDiagnosticOfTheServiceBecomesAnError() {
    // A diagnostic as tsserver sends it in a semanticDiag event, read with the service's own Gson.
    TypeScriptLanguageServiceAnnotationResult result = build(
      "{\"start\":{\"line\":2,\"offset\":1},\"end\":{\"line\":2,\"offset\":4},\"text\":\"Cannot find name 'foo'.\"," +
      "\"code\":2304,\"category\":\"error\"," +
      "\"relatedInformation\":[{\"span\":{\"start\":{\"line\":1,\"offset\":5},\"end\":{\"line\":1,\"offset\":6},\"file\":\"/work/b.ts\"}," +
      "\"message\":\"'bar' is declared here.\",\"category\":\"message\",\"code\":2728}]}");

    assertEquals("TS2304: Cannot find name 'foo'.", result.getDescription());
    assertEquals(2304, result.getErrorCode());
    assertEquals("error", result.getCategory());
    assertEquals("/work/a.ts", result.getAbsoluteFilePath());
    assertEquals(2, result.getLine());
    assertEquals(1, result.getColumn());
    assertEquals(4, result.getEndColumn());
    assertEquals(ProblemHighlightType.LIKE_UNKNOWN_SYMBOL, result.getHighlightType());
    String tooltip = result.getTooltipText();
    assertNotNull(tooltip);
    // The message comes first; each related place follows in its own block, as a link to its file position.
    assertTrue(tooltip.startsWith("TS2304: Cannot find name "), tooltip);
    assertTrue(tooltip.contains("<div style=\"margin-top: 4px\"><a href=\"" + LogicalNavigationLinkHandler.buildUri("/work/b.ts", 1, 5) +
                                "\">b.ts(1, 5)</a>: "), tooltip);
    assertTrue(tooltip.endsWith(" is declared here.</div>"), tooltip);
  }

  @Test
  void sourceCodeAndCategoryChooseTextAndHighlighting() {
    // A source replaces the TS code prefix; a text that already starts with TS gets no second prefix.
    assertEquals("ts-plugin: x", build("{\"text\":\"x\",\"code\":2304,\"source\":\"ts-plugin\"}").getDescription());
    assertEquals("TS1005: ';' expected.", build("{\"text\":\"TS1005: ';' expected.\",\"code\":1005}").getDescription());
    // A diagnostic without a category is an error; without a code it has no prefix.
    TypeScriptLanguageServiceAnnotationResult noCode = build("{\"text\":\" Some failure \"}");
    assertEquals("error", noCode.getCategory());
    assertEquals("Some failure", noCode.getDescription());

    // Unused symbols are only marked so as suggestions, and never for React.
    assertEquals(ProblemHighlightType.LIKE_UNUSED_SYMBOL,
                 build("{\"text\":\"'x' is declared but its value is never read.\",\"code\":6133,\"category\":\"suggestion\"}").getHighlightType());
    assertEquals(ProblemHighlightType.INFORMATION,
                 build("{\"text\":\"'React' is declared but its value is never read.\",\"code\":6133,\"category\":\"suggestion\"}").getHighlightType());
    assertNull(build("{\"text\":\"'x' is declared but its value is never read.\",\"code\":6133,\"category\":\"error\"}").getHighlightType());
    assertNull(build("{\"text\":\"Cannot find name 'foo'.\",\"code\":2304,\"category\":\"suggestion\"}").getHighlightType());
  }

  @Test
  void errorCodeIsReadBackFromTheTextWhenNoneIsGiven() {
    assertEquals(2551, new TypeScriptLanguageServiceAnnotationResult("TS 2551 : x", null).getErrorCode());
    assertEquals(-1, new TypeScriptLanguageServiceAnnotationResult("TS: x", null).getErrorCode());
    assertEquals(-1, new TypeScriptLanguageServiceAnnotationResult("Cannot find name 'foo'.", null).getErrorCode());
    assertEquals("info", new TypeScriptLanguageServiceAnnotationResult("TS2304: x", null).getCategory());
  }
}
