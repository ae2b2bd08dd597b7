// Stand-in for the host: the content of a file handed to an indexer.
package com.intellij.util.indexing;

public interface FileContent extends com.intellij.openapi.util.UserDataHolder {
  @org.jetbrains.annotations.NotNull com.intellij.psi.PsiFile getPsiFile();

  /** The file's text: that of its PSI file here. */
  default @org.jetbrains.annotations.NotNull CharSequence getContentAsText() {
    String text = getPsiFile().getText();
    return text == null ? "" : text;
  }
}
