/*
 * Quick fix that records an already installed module into package.json, passing false as the
 * shared record fix's flag along with the candidate package.json files and the node_modules
 * folder.
 */
package com.intellij.lang.javascript.modules;

import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Collection;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class RecordModuleIntoDepPackageJsonQuickFix extends RecordModuleIntoPackageJsonQuickFix {
  /**
   * modules may be null when the detector saw several installations.
   */
  public RecordModuleIntoDepPackageJsonQuickFix(@NotNull InstallNodeModuleQuickFix.ModuleElement module, @NotNull Collection<VirtualFile> virtualFiles,
                                                final VirtualFile modules) {
    super(module, virtualFiles, false, modules);
  }

  @Nls @NotNull
  @Override
  public String getFamilyName() {
    return JSBundle.message("node.js.quickfix.record.into.package.json.dev.dependencies.family.name");
  }
}
