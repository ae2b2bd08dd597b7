// Stand-in for the host: a file template.
package com.intellij.ide.fileTemplates;

import org.jetbrains.annotations.NotNull;

public interface FileTemplate {
  @NotNull String getText();

  default void setText(String text) {
  }

  default void setLiveTemplateEnabled(boolean value) {
  }

  /** A copy to change without touching the shared template. */
  @NotNull FileTemplate clone();
}
