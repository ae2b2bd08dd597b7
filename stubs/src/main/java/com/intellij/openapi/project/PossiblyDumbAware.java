// Stand-in for the host: something that may or may not work while indexes are being built.
package com.intellij.openapi.project;

public interface PossiblyDumbAware {
  default boolean isDumbAware() {
    return true;
  }
}
