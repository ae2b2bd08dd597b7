// Stand-in for the host: something that can be opened in an editor.
package com.intellij.pom;

public interface Navigatable {
  default void navigate(boolean requestFocus) {
  }

  default boolean canNavigate() {
    return false;
  }

  default boolean canNavigateToSource() {
    return false;
  }
}
