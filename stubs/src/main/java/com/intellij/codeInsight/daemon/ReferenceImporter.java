// Stand-in for the host: an extension the editor asks to add the import of an unresolved reference at the caret.
package com.intellij.codeInsight.daemon;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

public interface ReferenceImporter {
  /** Imports the unresolved reference at the caret when that can be done without asking; whether it did. */
  boolean autoImportReferenceAtCursor(@NotNull Editor editor, @NotNull PsiFile file);
}
