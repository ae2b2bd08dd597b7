// Stand-in for the host: a Ruby element that may be a method call.
package org.jetbrains.plugins.ruby.ruby.lang.psi;

public interface RPossibleCall extends RPsiElement {
  /** The call's arguments; none for an element that is not a call. */
  default @org.jetbrains.annotations.NotNull java.util.List<RPsiElement> getArguments() {
    return java.util.Collections.emptyList();
  }

  /** True when the element is a method call. */
  default boolean isCall() {
    return false;
  }

  /** The element naming the called method. */
  default com.intellij.psi.PsiElement getPsiCommand() {
    return this;
  }
}
