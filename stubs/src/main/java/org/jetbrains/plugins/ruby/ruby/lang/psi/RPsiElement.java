// Stand-in for the host: an element of the Ruby plug-in's PSI.
package org.jetbrains.plugins.ruby.ruby.lang.psi;

import com.intellij.psi.PsiElement;

public interface RPsiElement extends PsiElement {
  /** The element's name; null for an element without one. */
  default @org.jetbrains.annotations.Nullable String getName() {
    return null;
  }
}
