// Stand-in for the host: a function call in CSS (e.g. url(...), or a Sass function).
package com.intellij.psi.css;

import org.jetbrains.annotations.NotNull;

public interface CssFunction extends CssElement {
  @Override
  @NotNull String getName();
}
