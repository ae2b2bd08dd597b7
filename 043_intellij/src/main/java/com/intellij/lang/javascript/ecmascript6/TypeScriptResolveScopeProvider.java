/*
 * Computes the symbol resolve scope for a TypeScript file. Predefined TypeScript library files see
 * only each other, and files outside any module get the general JavaScript symbol scope. Any other
 * file starts from its module's cached scope. If the file has referenced paths or quoted import
 * references, that scope is narrowed to the files reachable through them transitively. The scope
 * is then united with the library files mapped for the file, with the TypeScript predefined files
 * added and the JavaScript predefined files removed.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.lang.javascript.TypeScriptFileType;
import com.intellij.lang.javascript.index.JSIndexEntry;
import com.intellij.lang.javascript.index.JavaScriptIndex;
import com.intellij.lang.javascript.library.JSCorePredefinedLibrariesProvider;
import com.intellij.lang.javascript.library.JSLibraryMappings;
import com.intellij.lang.javascript.psi.resolve.JSElementResolveScopeProvider;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.webcore.libraries.ScriptingLibraryMappings;

import gnu.trove.THashSet;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptResolveScopeProvider extends JSElementResolveScopeProvider {
  @Nullable
  public GlobalSearchScope getResolveScope(@NotNull final VirtualFile file, final Project project) {
    // Returns null for any file type other than TypeScript.
    if (file.getFileType() != TypeScriptFileType.INSTANCE) return null;

    if (JSCorePredefinedLibrariesProvider.getTypeScriptPredefinedLibraryFiles().contains(file)) {
      return new GlobalSearchScope.FilesScope(project, JSCorePredefinedLibrariesProvider.getTypeScriptPredefinedLibraryFiles());
    }

    final ProjectFileIndex moduleFileIndex = ProjectRootManager.getInstance(project).getFileIndex();
    final Module module = moduleFileIndex.getModuleForFile(file);
    if (module == null) return JSResolveUtil.getJavaScriptSymbolsResolveScope(project);
    // The base scope comes from a cache keyed by module.
    GlobalSearchScope baseScope = JSResolveUtil.ourScopeCache.get(module, null).getValue();

    final JavaScriptIndex javaScriptIndex = JavaScriptIndex.getInstance(project);
    final JSIndexEntry indexEntry = javaScriptIndex.getEntryForFile(file, baseScope);
    boolean hasReferencedFile = false;

    if (indexEntry != null) {
      // A quoted import reference, such as "./a", marks an external-module import, and it counts
      // the same as a referenced path.
      hasReferencedFile = !indexEntry.getReferencedPaths().isEmpty();
      for(String s: indexEntry.getImportReferences().values()) {
        if (StringUtil.isQuotedString(s)) {
          hasReferencedFile = true;
          break;
        }
      }
    }

    if (hasReferencedFile) {
      // A breadth-first worklist over referenced files, starting from the file itself.
      final Queue<VirtualFile> notProcessedFiles = new LinkedList<>();
      final Set<VirtualFile> resultSet = new THashSet<>();
      notProcessedFiles.add(file);

      while (!notProcessedFiles.isEmpty()) {
        final VirtualFile currentFile = notProcessedFiles.poll();
        // resultSet.add returns false for a file already visited, which ends cycles. For example,
        // if a imports b and b imports a, then a, b and a are polled, and the second a is skipped.
        if (!resultSet.add(currentFile)) continue;

        final JSIndexEntry currentEntry = javaScriptIndex.getEntryForFile(currentFile, baseScope);
        // A file with no index entry stays in the result set but adds no further files.
        if (currentEntry == null) continue;

        for(String s: currentEntry.getImportReferences().values()) {
          if (StringUtil.isQuotedString(s)) {
            final PsiElement externalModule = TypeScriptUtil.findExternalModule(currentFile, s, project);
            final VirtualFile virtualFile = externalModule != null ? externalModule.getContainingFile().getVirtualFile() : null;
            // An import whose module cannot be found, or whose module has no virtual file, adds
            // nothing.
            if (virtualFile != null) notProcessedFiles.add(virtualFile);
          }
        }

        for (final String refPath : currentEntry.getReferencedPaths()) {
          final VirtualFile virtualFile = TypeScriptUtil.findFileByReferencePath(currentFile, refPath, project);
          if (virtualFile != null) notProcessedFiles.add(virtualFile);
        }
      }

      // The reachable set replaces the module scope entirely, so files in the same module that are
      // not reachable drop out.
      baseScope = new GlobalSearchScope.FilesScope(project, resultSet);
    }

    // The cast requires the registered JSLibraryMappings service to be a ScriptingLibraryMappings.
    final ScriptingLibraryMappings mappings = (ScriptingLibraryMappings)ServiceManager.getService(project, JSLibraryMappings.class);
    if (mappings!=null) {
      final Set<VirtualFile> files = mappings.getLibraryFilesFor(file);
      // TypeScript predefined files are added to the mapped library set, and JavaScript predefined
      // files are removed from it, before it joins the scope.
      files.addAll(JSCorePredefinedLibrariesProvider.getTypeScriptPredefinedLibraryFiles());
      files.removeAll(JSCorePredefinedLibrariesProvider.getJavaScriptPredefinedLibraryFiles());
      baseScope = baseScope.uniteWith(getFilesAndDirectoriesScope(project, files));
    }

    return baseScope;
  }

  @Override
  protected boolean isApplicable(@NotNull VirtualFile libraryFile) {
    // Only TypeScript library files are taken into this provider's library scope.
    return libraryFile.getFileType() == TypeScriptFileType.INSTANCE;
  }
}
