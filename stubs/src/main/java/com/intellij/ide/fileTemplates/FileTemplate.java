// Stand-in for the host: a file template.
package com.intellij.ide.fileTemplates;

import org.jetbrains.annotations.NotNull;

public interface FileTemplate {
  @NotNull String getText();
}
