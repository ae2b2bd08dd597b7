/*
 * Offers the files on the manager's exclusion list to choose-by-name navigation. processNames
 * passes the name of each excluded file that still resolves to the processor.
 * processElementsWithName turns the excluded files with exactly that name into PSI files. Both do
 * nothing unless the search scope includes libraries.
 */
package com.intellij.lang.typescript.settings.exclude;

import com.intellij.navigation.ChooseByNameContributorEx;
import com.intellij.navigation.NavigationItem;
import com.intellij.openapi.project.Project;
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
  public void processNames(@NotNull Processor<String> processor, @NotNull GlobalSearchScope scope, @Nullable IdFilter filter) {
    if (!scope.isSearchInLibraries()) return;
    Project project = scope.getProject();
    if (project == null) return;
    TypeScriptExcludeManager filesManager = TypeScriptExcludeManager.getInstance(project);
    if (filesManager == null) return;
    // getExcludedPlainFiles also prunes stale paths from the stored list, so a name search can
    // rewrite the manager's state.
    JBIterable.from(filesManager.getExcludedPlainFiles())
      .filterMap(file -> file.getName())
      .processEach(processor);
  }

  @Override
  public void processElementsWithName(@NotNull String name,
                                      @NotNull Processor<NavigationItem> processor,
                                      @NotNull FindSymbolParameters parameters) {
    if (!parameters.getSearchScope().isSearchInLibraries()) return;
    Project project = parameters.getProject();
    TypeScriptExcludeManager filesManager = TypeScriptExcludeManager.getInstance(project);
    if (filesManager == null) return;
    PsiManager psiManager = PsiManager.getInstance(project);
    // The name must match exactly, case included, and files with no PSI file are skipped by
    // filterMap.
    JBIterable.from(filesManager.getExcludedPlainFiles())
      .filter(file -> name.equals(file.getName()))
      .filterMap(file -> psiManager.findFile(file))
      .processEach(processor);
  }
}
