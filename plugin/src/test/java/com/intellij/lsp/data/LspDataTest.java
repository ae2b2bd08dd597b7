/*
 * Wraps lsp4j objects in the plug-in's data classes and checks what each getter returns. Positions
 * keep the server's numbers, severities map onto IntelliJ highlight severities, and completion
 * items turn their kind and documentation into strings or null.
 */
package com.intellij.lsp.data;

import com.intellij.lang.annotation.HighlightSeverity;
import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionItemKind;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DiagnosticSeverity;
import org.eclipse.lsp4j.MarkupContent;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The LSP data wrappers: a diagnostic's range, message and severity, and a completion item's text. */
class LspDataTest {
  @Test
  void diagnosticIsConvertedFromTheServersObject() {
    Diagnostic raw = new Diagnostic(new Range(new Position(3, 7), new Position(3, 12)), "Cannot find name 'foo'.",
                                    DiagnosticSeverity.Warning, "ts");
    LspDiagnostic diagnostic = new LspDiagnostic(raw);
    assertEquals(3, diagnostic.getRange().getStart().getLine());
    assertEquals(7, diagnostic.getRange().getStart().getCharacter());
    assertEquals(12, diagnostic.getRange().asEclipseLspRange().getEnd().getCharacter());
    assertEquals("Cannot find name 'foo'.", diagnostic.getMessage());
    assertEquals(HighlightSeverity.WARNING, diagnostic.getSeverity());
    // The wrapper hands back the very object it was given, not a copy.
    assertSame(raw, diagnostic.asEclipseLspDiagnostic());
  }

  @Test
  void everySeverityMapsToAnAnnotationSeverity() {
    assertEquals(HighlightSeverity.ERROR, LspConversionsKt.severity(DiagnosticSeverity.Error));
    // Information drops to a weak warning, and Hint drops to plain information.
    assertEquals(HighlightSeverity.WEAK_WARNING, LspConversionsKt.severity(DiagnosticSeverity.Information));
    assertEquals(HighlightSeverity.INFORMATION, LspConversionsKt.severity(DiagnosticSeverity.Hint));
  }

  @Test
  void positionIsCopiedWhenWrapped() {
    Position raw = new Position(1, 2);
    LspPosition position = new LspPosition(raw);
    raw.setLine(9);
    assertEquals(1, position.getLine());
  }

  @Test
  void completionItemTakesStringOrMarkupDocumentation() {
    CompletionItem raw = new CompletionItem("push");
    raw.setDetail("(method) Array<T>.push(...items: T[]): number");
    raw.setKind(CompletionItemKind.Method);
    raw.setDocumentation("Appends new elements.");
    LspCompletionItem item = new LspCompletionItem(raw);
    assertEquals("push", item.getLabel());
    // The kind comes back as the name of the enum constant.
    assertEquals("Method", item.getKind());
    assertEquals("Appends new elements.", item.getDocumentation());

    raw.setDocumentation(new MarkupContent("markdown", "**Appends** new elements."));
    // Markup documentation yields its value text, with the markdown kept as it is.
    assertEquals("**Appends** new elements.", new LspCompletionItem(raw).getDocumentation());

    CompletionItem bare = new CompletionItem("x");
    LspCompletionItem plain = new LspCompletionItem(bare);
    // Without a kind or documentation, both getters return null rather than empty strings.
    assertNull(plain.getKind());
    assertNull(plain.getDocumentation());
  }
}
