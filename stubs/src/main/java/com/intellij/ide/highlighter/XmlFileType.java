// Stand-in for the host: the XML file type.
package com.intellij.ide.highlighter;

import com.intellij.openapi.fileTypes.FileType;
import org.jetbrains.annotations.NotNull;

public class XmlFileType implements FileType {
  public static final XmlFileType INSTANCE = new XmlFileType();

  @Override
  public @NotNull String getName() {
    return "XML";
  }

  @Override
  public @NotNull String getDefaultExtension() {
    return "xml";
  }
}
