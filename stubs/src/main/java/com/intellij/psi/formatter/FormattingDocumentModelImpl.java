// Stand-in for the host: the document side of a formatting model. No documents are open here.
package com.intellij.psi.formatter;

import com.intellij.openapi.editor.Document;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class FormattingDocumentModelImpl {
  private FormattingDocumentModelImpl() {
  }

  /** The file's document when it has one to format through; none here. */
  public static @Nullable Document getDocumentToBeUsedFor(@NotNull PsiFile file) {
    return null;
  }

  /** True when the document matches the file's text; false here. */
  public static boolean canUseDocumentModel(@NotNull Document document, @NotNull PsiFile file) {
    return false;
  }
}
