// Stand-in for the host: a Ruby element that may be a method call.
package org.jetbrains.plugins.ruby.ruby.lang.psi;

public interface RPossibleCall extends RPsiElement {
  /** The call's arguments; none for an element that is not a call. */
  default @org.jetbrains.annotations.NotNull java.util.List<RPsiElement> getArguments() {
    return java.util.Collections.emptyList();
  }
}
