// Stand-in for the host: a suffix of a simple selector (.class, #id, [attr], :pseudo).
package com.intellij.psi.css;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface CssSelectorSuffix extends CssElement {
  CssSelectorSuffix[] EMPTY_ARRAY = new CssSelectorSuffix[0];

  @Override
  @Nullable String getName();

  @NotNull CssSelectorSuffixType getType();
}
