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
}
