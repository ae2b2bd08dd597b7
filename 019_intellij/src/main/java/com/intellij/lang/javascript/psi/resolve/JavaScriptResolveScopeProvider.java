/*
 * Supplies resolve scopes for JavaScript-like files and the elements inside them. A static set of
 * file types decides applicability: JavaScript, ES6, Flow, HTML and JSX, plus whatever
 * indexed-file-type extensions contribute. Applicable files resolve against a module's cached
 * scope united with the JS library scope mapped to that file, or against the project scope with
 * predefined files when no module owns the file. Elements use the default resolve scope, widened
 * with that project-and-libraries scope when their file's type is not in the set.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.ide.highlighter.HtmlFileType;
import com.intellij.lang.ecmascript6.ES6FileType;
import com.intellij.lang.ecmascript6.JSXHarmonyFileType;
import com.intellij.lang.javascript.FlowJSFileType;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.index.IndexedFileTypeProvider;
import com.intellij.lang.javascript.library.JSLibraryMappings;
import com.intellij.openapi.extensions.Extensions;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.ResolveScopeManager;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.CachedValue;

import gnu.trove.THashSet;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class JavaScriptResolveScopeProvider extends JSElementResolveScopeProvider {
  private final static Set<FileType> myExpandedScopeFileTypes;

  static {
    myExpandedScopeFileTypes = new THashSet<>(4);
    myExpandedScopeFileTypes.add(JavaScriptSupportLoader.JAVASCRIPT);
    myExpandedScopeFileTypes.add(ES6FileType.INSTANCE);
    myExpandedScopeFileTypes.add(FlowJSFileType.INSTANCE);
    myExpandedScopeFileTypes.add(HtmlFileType.INSTANCE);
    myExpandedScopeFileTypes.add(JSXHarmonyFileType.INSTANCE);
    // Extensions are read once when the class loads, so the set of file types stays fixed after
    // that.
    IndexedFileTypeProvider[] providers = Extensions.getExtensions(IndexedFileTypeProvider.EP_NAME);
    for (IndexedFileTypeProvider iftp : providers) {
      Collections.addAll(myExpandedScopeFileTypes, iftp.getFileTypesToIndex());
    }
  }

  public GlobalSearchScope getResolveScope(@NotNull VirtualFile file, Project project) {
    // Files of other types get null from this method.
    if (!isApplicable(file)) return null;
    return getProjectAndLibrariesScope(file, project);
  }

  public GlobalSearchScope getProjectAndLibrariesScope(@NotNull VirtualFile file, Project project) {
    final Module module = ProjectRootManager.getInstance(project).getFileIndex().getModuleForFile(file);
    // Files outside every module, such as library or external files, fall back to the whole
    // project plus predefined definitions.
    if (module == null) {
      return getProjectScopeIncludingPredefines(project);
    }

    // The cache is keyed by module; its value is computed lazily and then united with the library
    // scope that the library mappings assign to this file.
    final CachedValue<GlobalSearchScope> scopeExcludingJsLibs = JSResolveUtil.ourScopeCache.get(module, null);
    final GlobalSearchScope libraryFilesScope = JSLibraryMappings.getInstance(project).getLibraryScopeForFile(file);
    return scopeExcludingJsLibs.getValue().uniteWith(libraryFilesScope);
  }

  @NotNull
  @Override
  public GlobalSearchScope getElementResolveScope(@NotNull final PsiElement element) {
    final Project project = element.getProject();
    PsiFile psiFile = element.getContainingFile();

    if (psiFile != null) {
      // Using the original file lets non-physical copies of a file resolve against the real file's
      // virtual file and its scope.
      PsiFile originalFile = psiFile.getOriginalFile();
      VirtualFile vFile = originalFile.getVirtualFile();

      if (vFile != null) {
        final GlobalSearchScope defaultResolveScope = ResolveScopeManager.getInstance(project).getDefaultResolveScope(vFile);
        final GlobalSearchScope scope;
        if (isApplicable(vFile)) {
          scope = defaultResolveScope;
        }
        else {
          // Files outside the supported types still see project and library JavaScript symbols by
          // adding that scope to their default one.
          scope = defaultResolveScope.uniteWith(getProjectAndLibrariesScope(vFile, project));
        }
        return scope;
      }
    }
    // Elements with no containing file or no backing virtual file resolve against the project
    // scope including predefines.
    final GlobalSearchScope projectScopeIncludingPredefines = getProjectScopeIncludingPredefines(project);
    return projectScopeIncludingPredefines;
  }

  @Override
  public boolean isApplicable(@NotNull VirtualFile file) {
    final FileType fileType = file.getFileType();
    return myExpandedScopeFileTypes.contains(fileType);
  }

}
