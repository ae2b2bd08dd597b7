package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** A visitor that handles every JavaScript element sees the properties of object literals as well. */
class JSElementVisitorTest {
  @Test
  void anObjectLiteralPropertyIsVisitedAsAJavaScriptElement() {
    JSProperty property = TestElements.of(JSProperty.class, Map.of());
    List<JSElement> seen = new ArrayList<>();
    new JSElementVisitor() {
      @Override
      public void visitJSElement(@NotNull JSElement node) {
        seen.add(node);
      }
    }.visitJSProperty(property);
    assertEquals(List.of(property), seen);
  }
}
