package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.GlobalSearchScope;

import org.jetbrains.annotations.NotNull;

/**
 * The files an element can be imported from into a file: those of the base scope other than the
 * file itself, leaving out plain scripts (JavaScript files that are no module export nothing).
 */
public class JSImportScope extends GlobalSearchScope {
  @NotNull private final Project myProject;
  @NotNull private final VirtualFile myContextFile;
  @NotNull private final GlobalSearchScope myBaseScope;
  @NotNull private final JSFile.ModuleStatus myImportKind;

  /** The import kind is the module system the import is written in (ES6 import or CommonJS require). */
  public JSImportScope(@NotNull Project project,
                       @NotNull VirtualFile contextFile,
                       @NotNull GlobalSearchScope baseScope,
                       @NotNull JSFile.ModuleStatus importKind) {
    myProject = project;
    myContextFile = contextFile;
    myBaseScope = baseScope;
    myImportKind = importKind;
  }

  @Override
  public boolean contains(@NotNull VirtualFile file) {
    if (file.equals(myContextFile) || !myBaseScope.contains(file)) return false;
    PsiFile psiFile = PsiManager.getInstance(myProject).findFile(file);
    if (!(psiFile instanceof JSFile)) return true;
    JSFile.ModuleStatus status = ((JSFile)psiFile).getModuleStatus();
    // A CommonJS require reads only CommonJS exports or an ES6 module's; an ES6 import reads either too.
    return status != JSFile.ModuleStatus.NONE || myImportKind == JSFile.ModuleStatus.NONE;
  }

  @Override
  public Project getProject() {
    return myProject;
  }
}
