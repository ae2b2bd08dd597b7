// Stand-in for the host: a file template.
package com.intellij.ide.fileTemplates;

import org.jetbrains.annotations.NotNull;

public interface FileTemplate {
  @NotNull String getText();

  /** The text with the attributes put in for their names (templates hold no variables here: the text as it is). */
  default @NotNull String getText(@NotNull java.util.Properties attributes) throws java.io.IOException {
    return getText();
  }

  default void setText(String text) {
  }

  default void setLiveTemplateEnabled(boolean value) {
  }

  /** A copy to change without touching the shared template. */
  @NotNull FileTemplate clone();
}
