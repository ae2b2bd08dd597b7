// Stand-in for the host: a CSS rule (selectors plus a declaration block).
package com.intellij.psi.css;

import org.jetbrains.annotations.NotNull;

public interface CssRuleset extends CssElement {
  CssSelector @NotNull [] getSelectors();
}
