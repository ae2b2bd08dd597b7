// Stand-in for the host: the stub of a CSS selector.
package com.intellij.psi.css.impl.stubs;

import com.intellij.psi.css.CssSelector;
import com.intellij.psi.stubs.StubElement;
import org.jetbrains.annotations.NotNull;

public interface CssSelectorStub extends StubElement<CssSelector> {
  CssSelector.Combinator @NotNull [] getCombinators();

  boolean isAmpersandSelector();
}
