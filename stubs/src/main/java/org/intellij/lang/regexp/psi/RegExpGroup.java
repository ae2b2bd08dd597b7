// Stand-in for the host: a group of a regular expression.
package org.intellij.lang.regexp.psi;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

public interface RegExpGroup extends PsiElement {
  boolean isAnyNamedGroup();

  @Nullable String getGroupName();

  Type getType();

  enum Type { NAMED_GROUP, PYTHON_NAMED_GROUP }
}
