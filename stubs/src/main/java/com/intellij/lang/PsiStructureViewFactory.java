// Stand-in for the host: the extension that gives a language's files their Structure view.
package com.intellij.lang;

import com.intellij.ide.structureView.StructureViewBuilder;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PsiStructureViewFactory {
  @Nullable StructureViewBuilder getStructureViewBuilder(@NotNull PsiFile psiFile);
}
