// Stand-in for the host: the JSP file type (files *.jsp, *.jspf, *.tag and *.tagf, whose tree is the JSP plug-in's JSP file).
package com.intellij.ide.highlighter;

import com.intellij.openapi.fileTypes.FileType;
import org.jetbrains.annotations.NotNull;

public class JspFileType implements FileType {
  public static final JspFileType INSTANCE = new JspFileType();

  @Override
  public @NotNull String getName() {
    return "JSP";
  }

  @Override
  public @NotNull String getDefaultExtension() {
    return "jsp";
  }
}
