// Stand-in for the host: the Structure view of a template file that merges the views of its languages.
package com.intellij.ide.structureView.impl;

import com.intellij.ide.structureView.StructureViewBuilder;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

public abstract class TemplateLanguageStructureViewBuilder implements StructureViewBuilder {
  protected TemplateLanguageStructureViewBuilder(PsiFile psiFile) {
  }

  protected abstract StructureViewComposite.StructureViewDescriptor createMainView(@NotNull FileEditor fileEditor, PsiFile mainFile);
}
