/*
 * Works out the search scope used to resolve a JavaScript element, and supplies the fallback scope
 * that subclasses build from their own library files. An element inside a file with a backing
 * virtual file gets the platform's default resolve scope for that file. Otherwise the scope is the
 * project scope joined with the indexed library files that the concrete subclass accepts through
 * isApplicable. That joined scope is built once per subclass and kept in a map stored in the
 * project's user data.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.LanguageExtension;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveScopeProvider;
import com.intellij.psi.impl.ResolveScopeManager;
import com.intellij.psi.search.GlobalSearchScope;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public abstract class JSElementResolveScopeProvider extends ResolveScopeProvider {

  public static final LanguageExtension<JSElementResolveScopeProvider> EP_NAME =
    new LanguageExtension<>("JavaScript.elementScopeProvider");

  private static final Key<Map<Class, GlobalSearchScope>> PROJECT_SCOPE_WITH_LANGUAGE_SPECIFIC_PREDEFINED_KEY =
    Key.create("js.project.scope.with.predefined.language.specific");

  /**
   * Resolution goes through the original file, so a copy of a file still resolves as its source
   * does; an element with no containing file, or whose original file has no virtual file, falls
   * through to the cached project scope.
   */
  @NotNull
  public GlobalSearchScope getElementResolveScope(@NotNull PsiElement element) {
    final Project project = element.getProject();

    final PsiFile containingFile = element.getContainingFile();

    if(containingFile != null) {
      final PsiFile originalFile = containingFile.getOriginalFile();
      final VirtualFile virtualFile = originalFile.getVirtualFile();
      if (virtualFile != null) {
        GlobalSearchScope defaultResolveScope = ResolveScopeManager.getInstance(project).getDefaultResolveScope(virtualFile);
        return defaultResolveScope;
      }
    }

    GlobalSearchScope projectScopeIncludingPredefines = getProjectScopeIncludingPredefines(project);
    return projectScopeIncludingPredefines;
  }

  /**
   * Returns the project scope joined with this subclass's predefined library files, building it on
   * first use for each concrete class.
   */
  protected final GlobalSearchScope getProjectScopeIncludingPredefines(@NotNull Project project) {
    Map<Class, GlobalSearchScope> map;
    // The lock on the shared key makes sure one map is created and stored per project; lookups and
    // puts after that rely on the ConcurrentHashMap alone.
    synchronized (PROJECT_SCOPE_WITH_LANGUAGE_SPECIFIC_PREDEFINED_KEY) {
      map = project.getUserData(PROJECT_SCOPE_WITH_LANGUAGE_SPECIFIC_PREDEFINED_KEY);
      if (map == null) {
        map = new ConcurrentHashMap<>();
        project.putUserData(PROJECT_SCOPE_WITH_LANGUAGE_SPECIFIC_PREDEFINED_KEY, map);
      }
    }

    // The runtime class is the cache key, so each subclass keeps its own scope even when all of
    // them share one map.
    final Class<? extends JSElementResolveScopeProvider> aClass = getClass();

    GlobalSearchScope scope = map.get(aClass);
    // Two threads that miss at the same time can both build the scope; the later put simply
    // replaces the earlier one.
    if (scope == null) {
      List<VirtualFile> libraryFiles = JSResolveUtil.JS_INDEXED_ROOT_PROVIDER.getLibraryFiles(project);

      // Only library files this subclass accepts become part of the predefined scope.
      libraryFiles = libraryFiles.stream().filter(this::isApplicable).collect(Collectors.toList());

      GlobalSearchScope predefinedScope = GlobalSearchScope.filesScope(project, libraryFiles);
      scope = predefinedScope.uniteWith(GlobalSearchScope.projectScope(project));
      map.put(aClass, scope);
    }

    return scope;
  }

  /** A scope of the given files and of every file under the given directories. */
  @NotNull
  protected static GlobalSearchScope getFilesAndDirectoriesScope(@NotNull Project project, @NotNull java.util.Collection<VirtualFile> filesAndDirectories) {
    return new GlobalSearchScope() {
      @Override
      public boolean contains(@NotNull VirtualFile file) {
        // The non-strict ancestor check means a listed file or directory counts as containing
        // itself, as well as everything beneath it.
        return filesAndDirectories.stream().anyMatch(root -> com.intellij.openapi.vfs.VfsUtilCore.isAncestor(root, file, false));
      }
    };
  }

  /**
   * Decides whether a given indexed library file belongs in this provider's predefined scope.
   */
  protected abstract boolean isApplicable(@NotNull VirtualFile libraryFile);
}
