// Stand-in for the host: the Spring Web Flow versions.
package com.intellij.spring.webflow.model;

import org.jetbrains.annotations.NotNull;

public enum WebflowVersion {
  Webflow_1_0, Webflow_2_0;

  public boolean isAtLeast(@NotNull WebflowVersion version) {
    return compareTo(version) >= 0;
  }
}
