// Stand-in for the host: an editor over code injected into another file's text.
package com.intellij.injected.editor;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

public interface EditorWindow extends Editor {
  @NotNull PsiFile getInjectedFile();
}
