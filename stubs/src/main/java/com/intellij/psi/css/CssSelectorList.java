// Stand-in for the host: the comma-separated selectors of a CSS rule.
package com.intellij.psi.css;

import org.jetbrains.annotations.NotNull;

public interface CssSelectorList extends CssElement {
  CssSelector @NotNull [] getSelectors();
}
