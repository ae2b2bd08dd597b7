package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;

import org.jetbrains.annotations.Nullable;

/**
 * An element that declares implicit elements (names it defines without declaring them in code).
 */
public interface JSImplicitElementProvider extends JSElement {
  /** What the indexes keep about the element (its implicit elements among it), or null if nothing. */
  @Nullable
  default JSElementIndexingData getIndexingData() {
    return null;
  }

  /** The implicit elements the element declares under the qualified name. */
  @org.jetbrains.annotations.NotNull
  default java.util.List<com.intellij.lang.javascript.psi.stubs.JSImplicitElement> findElementsByQualifiedName(@org.jetbrains.annotations.NotNull String qName) {
    JSElementIndexingData data = getIndexingData();
    java.util.Collection<com.intellij.lang.javascript.psi.stubs.JSImplicitElement> elements = data != null ? data.getImplicitElements() : null;
    if (elements == null) return java.util.Collections.emptyList();
    java.util.List<com.intellij.lang.javascript.psi.stubs.JSImplicitElement> result = new java.util.ArrayList<>();
    for (com.intellij.lang.javascript.psi.stubs.JSImplicitElement element : elements) {
      if (qName.equals(element.getQualifiedName())) result.add(element);
    }
    return result;
  }
}
