/*
 * Describes one module-resolution configuration: root and config directories, an optional base
 * URL, path substitutions, the include filter, and the resolver and resolve context that
 * JSFileImportsBase draws from it to build import graphs.
 */
package com.intellij.lang.javascript.config;

import com.intellij.lang.javascript.frameworks.modules.JSModulePathSubstitution;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFileSystemItem;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface JSConfig {
  @NotNull
  Collection<PsiFileSystemItem> getRootDirs();

  @NotNull
  JSFileImportsResolver getImportResolver();

  @NotNull
  JSImportResolveContext getResolveContext();

  @NotNull
  JSFileInclude getInclude();

  @NotNull
  Collection<JSModulePathSubstitution> getPaths();

  @NotNull
  JSFileImports getConfigImportResolveStructure();

  @Nullable
  VirtualFile getBaseUrl();

  @NotNull
  VirtualFile getConfigDirectory();

  boolean isNodeResolution();
}
