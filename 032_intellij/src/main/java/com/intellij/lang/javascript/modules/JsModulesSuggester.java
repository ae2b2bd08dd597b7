/*
 * Defines the contract a modules inspection uses to decide whether a reference is resolved
 * globally and to gather import or install fixes. The visitor calls findFixes first, then isEmpty
 * or getFixes, and consults warnWithoutVariants when there are no fixes.
 */
package com.intellij.lang.javascript.modules;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.javascript.nodejs.library.NodeJsCoreLibraryManager;
import com.intellij.lang.javascript.library.JSCorePredefinedLibrariesProvider;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public interface JsModulesSuggester {
  /**
   * The predefined set may be null, since the visitor passes the raw session value.
   */
  boolean isResolvedGlobally(@NotNull ResolveResult result, final Set<VirtualFile> predefinedLibraries);

  void findFixes(final ResolveResult[] resolveResults, final @NotNull Set<VirtualFile> predefinedLibraries);

  boolean isEmpty();

  /**
   * Each pair holds a reference to report and the fixes offered for it.
   */
  List<Pair<JSReferenceExpression, List<LocalQuickFix>>> getFixes();

  boolean warnWithoutVariants();

  /** The predefined JavaScript library files, less the Node core modules (those are imported, not global). */
  static @NotNull Set<VirtualFile> getPredefinedLibraries(@NotNull PsiElement context) {
    // Starts from all predefined JavaScript library files, unlike the visitor's session set, which
    // uses only the required ones plus file mappings.
    Set<VirtualFile> result = new HashSet<>(JSCorePredefinedLibrariesProvider.getAllJSPredefinedLibraryFiles());
    result.removeAll(NodeJsCoreLibraryManager.getInstance(context.getProject()).getCoreModules());
    return result;
  }
}
