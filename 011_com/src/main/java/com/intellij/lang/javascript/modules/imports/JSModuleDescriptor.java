package com.intellij.lang.javascript.modules.imports;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The module an import names: the text written in its from clause and, where known, the module element. */
public interface JSModuleDescriptor {
  /** The module name as the import writes it (e.g. {@code "./lib/a"} or {@code "lodash"}). */
  @NotNull
  String getModuleName();

  /** The module element (a file or a module declaration); null where the name is not resolved to one. */
  @Nullable
  PsiElement getModule();
}
