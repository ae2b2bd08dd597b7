/*
 * Builds the import graph for a configuration: root files come from the include checker, and
 * getOutFiles lists the files that a given file references. For files that are not
 * VirtualFileWithId, or that TypeScriptLibraryProvider.checkLibraryFile accepts, paths are read
 * from the parsed JSFile. Other files take their paths from FileIncludeIndex. Either way, each
 * path is resolved through the inherited resolver and unresolved paths are dropped.
 */
package com.intellij.lang.javascript.config;

import com.intellij.lang.ecmascript6.index.ES6FileIncludeProvider;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.typescript.library.TypeScriptLibraryProvider;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileWithId;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.impl.include.FileIncludeIndex;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class JSFileImportsImpl extends JSFileImportsBase {

  public JSFileImportsImpl(@NotNull Project project,
                           @NotNull JSConfig config) {
    super(project, config);
  }

  public JSFileImportsImpl(@NotNull Project project,
                           @NotNull JSSimpleFileInclude include) {
    super(project, include);
  }

  @NotNull
  @Override
  public Set<VirtualFile> getOutFiles(@NotNull final VirtualFile file) {
    // Must run under read access because it reads PSI or the include index; checkCanceled lets a
    // long graph walk stop early.
    ApplicationManager.getApplication().assertReadAccessAllowed();
    ProgressManager.checkCanceled();

    Set<VirtualFile> out;
    if (processReferencedFilesUsingPsi(file)) {
      final PsiFile psiFile = PsiManager.getInstance(myProject).findFile(file);
      if (psiFile instanceof JSFile) {
        final Set<String> paths = ((JSFile)psiFile).getReferencedPaths();
        out = paths.isEmpty()
              ? Collections.<VirtualFile>emptySet()
              : paths.stream()
                     .map((p) -> resolveFile(ES6FileIncludeProvider.preProcessPath(p), file))
                     .filter((f) -> f != null)
                     .collect(Collectors.toSet());
      }
      else {
        // A file that does not parse to a JSFile contributes no edges.
        return Collections.emptySet();
      }
    }
    else {
      // Index entries are resolved as stored, without the preProcessPath step used in the PSI
      // branch.
      out = FileIncludeIndex.getIncludes(file, myProject)
        .stream()
        .map((i) -> resolveFile(i.path, file))
        .filter((f) -> f != null)
        .collect(Collectors.toSet());
    }

    return out;
  }

  public boolean processReferencedFilesUsingPsi(@NotNull final VirtualFile file) {
    if (!(file instanceof VirtualFileWithId)) {
      // Files without an id always take the PSI path; other files take it only when
      // checkLibraryFile accepts them.
      return true;
    }
    return TypeScriptLibraryProvider.checkLibraryFile(myProject, file);
  }

  @NotNull
  @Override
  public Set<VirtualFile> getRootFiles() {
    Set<VirtualFile> virtualFiles = myChecker.getRootFiles(myProject);
    return virtualFiles;
  }
}
