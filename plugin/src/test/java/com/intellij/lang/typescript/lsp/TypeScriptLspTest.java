/*
 * Reaches the top-level function toInlayHintItem through reflection and checks how it converts
 * lsp4j inlay hints: positions move from zero-based to one-based, kind and padding map across, a
 * text label becomes text while a list of label parts becomes display parts, each with a span only
 * where the part has a location. A null part list fails with NullPointerException.
 */
package com.intellij.lang.typescript.lsp;

import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.InlayHintItem;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.InlayHintItemDisplayPart;
import org.eclipse.lsp4j.InlayHint;
import org.eclipse.lsp4j.InlayHintKind;
import org.eclipse.lsp4j.InlayHintLabelPart;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.junit.jupiter.api.Test;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** An LSP inlay hint turned into the TypeScript service's inlay hint (098 BaseLspTypeScriptService.kt). */
class TypeScriptLspTest {
  /**
   * The function is static, so invoke takes null as its receiver; setAccessible lets it be called
   * even when it is not public.
   */
  private static InlayHintItem convert(InlayHint hint) throws Throwable {
    Method toItem = Class.forName("com.intellij.lang.typescript.lsp.BaseLspTypeScriptServiceKt")
      .getDeclaredMethod("toInlayHintItem", InlayHint.class);
    toItem.setAccessible(true);
    try {
      return (InlayHintItem)toItem.invoke(null, hint);
    }
    catch (InvocationTargetException e) {
      // Unwrapping the cause lets a failure inside the conversion surface as its own exception,
      // which nullPartListThrows relies on, instead of as InvocationTargetException.
      throw e.getCause();
    }
  }

  @Test
  void typeHintWithTextLabelMovesToOneBasedPosition() throws Throwable {
    InlayHint hint = new InlayHint(new Position(0, 4), Either.forLeft(": number"));
    hint.setKind(InlayHintKind.Type);
    hint.setPaddingLeft(true);
    hint.setPaddingRight(false);

    InlayHintItem item = convert(hint);

    assertEquals(1, item.position.line);
    assertEquals(5, item.position.offset);
    assertEquals(com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.InlayHintKind.Type, item.kind);
    // paddingLeft maps to whitespaceBefore and paddingRight to whitespaceAfter, each kept as the
    // boxed value set above.
    assertEquals(Boolean.TRUE, item.whitespaceBefore);
    assertEquals(Boolean.FALSE, item.whitespaceAfter);
    assertEquals(": number", item.text);
    assertNull(item.displayParts);
  }

  @Test
  void parameterHintPartsKeepTheirLocationsAsFileSpans() throws Throwable {
    InlayHintLabelPart located = new InlayHintLabelPart("count");
    located.setLocation(new Location("file:///src/a%20b/util.ts", new Range(new Position(2, 0), new Position(2, 3))));
    InlayHintLabelPart plain = new InlayHintLabelPart(":");
    InlayHint hint = new InlayHint(new Position(9, 0), Either.forRight(List.of(located, plain)));
    hint.setKind(InlayHintKind.Parameter);

    InlayHintItem item = convert(hint);

    assertEquals(com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.InlayHintKind.Parameter, item.kind);
    // With a part list instead of a text label, text stays null and only displayParts is filled,
    // one entry per part in order.
    assertNull(item.text);
    InlayHintItemDisplayPart[] parts = item.displayParts;
    assertEquals(2, parts.length);
    assertEquals("count", parts[0].text);
    assertEquals("/src/a b/util.ts", parts[0].span.file.getPath());
    assertEquals(3, parts[0].span.start.line);
    assertEquals(1, parts[0].span.start.offset);
    assertEquals(3, parts[0].span.end.line);
    assertEquals(4, parts[0].span.end.offset);
    assertEquals(":", parts[1].text);
    assertNull(parts[1].span, "a part without a location gets no span");
  }

  @Test
  void nullPartListThrows() {
    InlayHint hint = new InlayHint(new Position(0, 0), Either.forRight(null));
    hint.setKind(InlayHintKind.Type);
    assertThrows(NullPointerException.class, () -> convert(hint));
  }
}
