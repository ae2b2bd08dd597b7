package com.intellij.lang.javascript.structureView;

import com.intellij.ide.structureView.StructureViewBuilder;
import com.intellij.ide.structureView.StructureViewModel;
import com.intellij.ide.structureView.TreeBasedStructureViewBuilder;
import com.intellij.lang.PsiStructureViewFactory;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The Structure view of a JavaScript file: a tree of its declarations, rooted at the file ({@link JSStructureViewModel}). */
public class JSStructureViewBuilderFactory implements PsiStructureViewFactory {
  @Override
  public @NotNull StructureViewBuilder getStructureViewBuilder(@NotNull PsiFile psiFile) {
    return new TreeBasedStructureViewBuilder() {
      @Override
      public @NotNull StructureViewModel createStructureViewModel(@Nullable Editor editor) {
        return new JSStructureViewModel(psiFile, editor);
      }
    };
  }
}
