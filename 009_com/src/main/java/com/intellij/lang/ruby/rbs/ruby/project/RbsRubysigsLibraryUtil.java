package com.intellij.lang.ruby.rbs.ruby.project;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScopes;
import com.intellij.util.containers.ContainerUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.sdk.RubySdkUtil;

/**
 * Finds directories of the bundled RBS signatures (rubysigs) of the project's Ruby SDK.
 */
public final class RbsRubysigsLibraryUtil {
  private RbsRubysigsLibraryUtil() {
  }

  /**
   * The "core" root of the rubysigs library, where the signatures of Ruby's core classes live;
   * null without an SDK, a rubysigs directory or a core root.
   */
  public static @Nullable VirtualFile getRbsCoreLibraryRoot(@NotNull Project project, @NotNull Module module) {
    Sdk sdk = RubySdkUtil.findRubySdk(project);
    RbsRubysigsSyntheticLibrary library = sdk != null ? RbsRubysigsSyntheticLibrary.forSdk(sdk) : null;
    return library != null ? ContainerUtil.find(library.getSourceRoots(), root -> "core".equals(root.getName())) : null;
  }

  /**
   * The directories of the rubysigs library of the project's Ruby SDK, as a search scope; empty
   * without an SDK or a rubysigs directory.
   */
  public static @NotNull GlobalSearchScope getRubysigsSearchScope(@NotNull Project project, @NotNull Module module) {
    Sdk sdk = RubySdkUtil.findRubySdk(project);
    RbsRubysigsSyntheticLibrary library = sdk != null ? RbsRubysigsSyntheticLibrary.forSdk(sdk) : null;
    return library != null
           ? GlobalSearchScopes.directoriesScope(project, true, library.getSourceRoots().toArray(VirtualFile.EMPTY_ARRAY))
           : GlobalSearchScope.EMPTY_SCOPE;
  }
}
