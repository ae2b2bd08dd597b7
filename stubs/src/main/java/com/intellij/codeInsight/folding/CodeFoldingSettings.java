// Stand-in for the host: the editor's shared folding options.
package com.intellij.codeInsight.folding;

public class CodeFoldingSettings {
  private static final CodeFoldingSettings INSTANCE = new CodeFoldingSettings();

  public boolean COLLAPSE_FILE_HEADER;
  public boolean COLLAPSE_IMPORTS;
  public boolean COLLAPSE_METHODS;
  public boolean COLLAPSE_DOC_COMMENTS;

  public static CodeFoldingSettings getInstance() {
    return INSTANCE;
  }
}
