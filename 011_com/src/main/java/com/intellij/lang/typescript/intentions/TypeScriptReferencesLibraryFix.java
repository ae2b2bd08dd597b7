/*
 * Adds files that a JavaScript or TypeScript file references from outside the project to a library
 * named LIBRARY_NAME, as a high-priority quick fix. isAvailable offers the fix only when the
 * reference-path validator reports out-of-project references for the file. applyFix then asks the
 * same validator for those files, looks up the modules that hold the current file, and passes both
 * to TypeScriptLibraryUtil.updateLibrary.
 */
package com.intellij.lang.typescript.intentions;

import com.intellij.codeInsight.intention.HighPriorityAction;
import com.intellij.codeInspection.util.IntentionName;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.highlighting.JSFixFactory;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.validation.fixes.FixAndIntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptReferencesLibraryFix extends FixAndIntentionAction implements HighPriorityAction {

  /**
   * Passed as the library name to updateLibrary on every application of the fix.
   */
  public static final String LIBRARY_NAME = "ts-external-references";


  public TypeScriptReferencesLibraryFix(PsiElement tsReferenceDirective) {
    // Registers the reference directive as the element the fix is bound to.
    registerElementRefForFix(tsReferenceDirective, null);
  }

  @Override
  protected void applyFix(Project project, PsiElement psiElement, @NotNull PsiFile psiFile, @Nullable Editor editor) {
    if (!(psiFile instanceof JSFile jsFile)) return;
    Collection<VirtualFile> files = getFilesForLibrary(jsFile);
    // Does nothing if the validator returns no out-of-project files, even though isAvailable
    // reported some earlier.
    if (files.isEmpty()) return;
    // createMaybeSingletonList gives an empty list when the file has no virtual file, so no
    // modules are looked up in that case.
    Collection<Module> modules = TypeScriptLibraryUtil.getModules(project, ContainerUtil.createMaybeSingletonList(jsFile.getVirtualFile()));
    TypeScriptLibraryUtil.updateLibrary(project, modules, LIBRARY_NAME, files, false);
  }

  @NotNull
  private static Collection<VirtualFile> getFilesForLibrary(JSFile file) {
    Collection<VirtualFile> outOfProjectReferences = JSFixFactory.getInstance().typeScriptReferencePathValidator()
      .getOutOfProjectReferences(file);
    return outOfProjectReferences;
  }

  @Override
  protected boolean isAvailable(Project project, PsiElement element, Editor editor, PsiFile psiFile) {
    if (!(psiFile instanceof JSFile jsFile)) return false;
    return JSFixFactory.getInstance().typeScriptReferencePathValidator().hasOutOfProjectReferences(jsFile);
  }

  @Override
  @IntentionName
  @NotNull
  public String getName() {
    return JavaScriptBundle.message("intention.name.create.library.with.files.outside.project");
  }

  @Override
  public @Nullable PsiElement getElementToMakeWritable(@NotNull PsiFile file) {
    // Null means no element is made writable before the fix runs.
    return null;
  }

  @Override
  public boolean startInWriteAction() {
    // The whole fix, including the library update, runs inside a write action.
    return true;
  }
}
