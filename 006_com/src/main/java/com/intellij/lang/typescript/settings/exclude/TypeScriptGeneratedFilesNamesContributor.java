/*
 * Lets name-based navigation reach generated files that TypeScriptExcludeManager has excluded, but
 * only for searches whose scope includes libraries. processNames reports the names of the excluded
 * plain files, and processElementsWithName resolves the excluded files with a matching name to
 * their PSI files.
 */
package com.intellij.lang.typescript.settings.exclude;

import com.intellij.navigation.ChooseByNameContributorEx;
import com.intellij.navigation.NavigationItem;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.Processor;
import com.intellij.util.containers.JBIterable;
import com.intellij.util.indexing.FindSymbolParameters;
import com.intellij.util.indexing.IdFilter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptGeneratedFilesNamesContributor implements ChooseByNameContributorEx {
  @Override
  public void processNames(@NotNull Processor<? super String> processor, @NotNull GlobalSearchScope scope, @Nullable IdFilter filter) {
    // Searches restricted to project sources skip excluded files entirely.
    if (!scope.isSearchInLibraries()) return;

    // Skips a scope that carries no project.
    Project project = scope.getProject();
    if (project == null) return;
    TypeScriptExcludeManager filesManager = TypeScriptExcludeManager.getInstance(project);
    // No manager means there are no excluded files to report.
    if (filesManager == null) return;

    JBIterable.from(filesManager.getExcludedPlainFiles())
      .filterMap(file -> file.getName())
      .processEach(processor);
  }

  @Override
  public void processElementsWithName(@NotNull String name,
                                      @NotNull Processor<? super NavigationItem> processor,
                                      @NotNull FindSymbolParameters parameters) {
    if (!parameters.getSearchScope().isSearchInLibraries()) return;

    Project project = parameters.getProject();
    TypeScriptExcludeManager filesManager = TypeScriptExcludeManager.getInstance(project);
    if (filesManager == null) return;

    PsiManager psiManager = PsiManager.getInstance(project);
    JBIterable.from(filesManager.getExcludedPlainFiles())
      .filter(file -> name.equals(file.getName()))
      .filterMap(psiManager::findFile)
      .processEach(processor);
  }
}
