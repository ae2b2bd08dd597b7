// Stand-in for the host: the standard file types.
package com.intellij.openapi.fileTypes;

public class StdFileTypes {
  /**
   * Unlike the host's, none of these has a language.
   */
  public static final FileType XML = () -> "XML";

  public static final FileType JS = () -> "JavaScript";

  public static final FileType JAVA = new FileType() {
    @Override
    public @org.jetbrains.annotations.NotNull String getName() {
      return "JAVA";
    }

    @Override
    public @org.jetbrains.annotations.NotNull String getDefaultExtension() {
      return "java";
    }
  };
}
