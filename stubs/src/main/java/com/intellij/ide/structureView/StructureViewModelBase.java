// Stand-in for the host: a Structure view model rooted at a given node.
package com.intellij.ide.structureView;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StructureViewModelBase implements StructureViewModel {
  private final StructureViewTreeElement myRoot;

  public StructureViewModelBase(@NotNull PsiFile psiFile, @Nullable Editor editor, @NotNull StructureViewTreeElement root) {
    myRoot = root;
  }

  /** The node of the element at the editor's caret; no caret is tracked here. */
  public @Nullable Object getCurrentEditorElement() {
    return null;
  }

  @Override
  public @NotNull StructureViewTreeElement getRoot() {
    return myRoot;
  }
}
