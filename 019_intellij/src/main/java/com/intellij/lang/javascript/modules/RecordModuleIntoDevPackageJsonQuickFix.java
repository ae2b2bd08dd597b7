/*
 * Variant of the record quick fix that passes true as the shared flag; it keeps the inherited
 * family name and forwards the package.json files and node_modules folder unchanged.
 */
package com.intellij.lang.javascript.modules;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class RecordModuleIntoDevPackageJsonQuickFix extends RecordModuleIntoPackageJsonQuickFix {
  public RecordModuleIntoDevPackageJsonQuickFix(@NotNull InstallNodeModuleQuickFix.ModuleElement module, @NotNull Collection<VirtualFile> virtualFiles,
                                                VirtualFile modules) {
    super(module, virtualFiles, true, modules);
  }
}
