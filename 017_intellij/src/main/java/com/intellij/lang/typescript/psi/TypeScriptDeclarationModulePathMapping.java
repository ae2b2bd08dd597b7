package com.intellij.lang.typescript.psi;

import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Maps a module of a declaration that lies in node_modules to another place of that module.
 */
public interface TypeScriptDeclarationModulePathMapping {
  /** Whether the mapping applies to the module of that name, lying in node_modules as the structure tells. */
  boolean isAvailable(@NotNull String moduleName, @NotNull NodeModuleUtil.NodeModuleStructure structure);

  /** The place the module maps to for the element, seen from the context; null where there is none. */
  @Nullable
  VirtualFile getMappedModules(@NotNull String moduleName,
                               @NotNull NodeModuleUtil.NodeModuleStructure structure,
                               @NotNull JSQualifiedNamedElement element,
                               @Nullable PsiElement context);
}
