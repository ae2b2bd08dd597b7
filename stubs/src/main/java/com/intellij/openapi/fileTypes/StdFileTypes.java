// Stand-in for the host: the standard file types.
package com.intellij.openapi.fileTypes;

public class StdFileTypes {
  public static final FileType XML = () -> "XML";
}
