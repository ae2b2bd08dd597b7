package com.intellij.lang.javascript.psi.jsdoc;

import com.intellij.lang.javascript.psi.JSElement;

import org.jetbrains.annotations.Nullable;

/**
 * A tag (`@param`, `@type`, ...) of a JSDoc comment.
 */
public interface JSDocTag extends JSElement {
  /** The value written after the tag name, or null when the tag has none. */
  @Nullable
  JSDocTagValue getValue();
}
