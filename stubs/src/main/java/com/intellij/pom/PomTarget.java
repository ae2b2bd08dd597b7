// Stand-in for the host: a target of navigation and renaming.
package com.intellij.pom;

public interface PomTarget {
  default boolean isValid() {
    return true;
  }
}
