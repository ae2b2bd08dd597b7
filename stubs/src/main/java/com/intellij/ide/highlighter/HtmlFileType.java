// Stand-in for the host: the HTML file type.
package com.intellij.ide.highlighter;

import com.intellij.openapi.fileTypes.FileType;
import org.jetbrains.annotations.NotNull;

/**
 * Returns only a fixed name and default extension; unlike the real HTML file type, it binds no
 * language.
 */
public class HtmlFileType implements FileType {
  public static final HtmlFileType INSTANCE = new HtmlFileType();

  @Override
  public @NotNull String getName() {
    return "HTML";
  }

  @Override
  public @NotNull String getDefaultExtension() {
    return "html";
  }
}
