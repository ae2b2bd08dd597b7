/*
 * Offers a high-priority quick fix that adds the file declaring a reference's target to every
 * tsconfig.json that includes the current file. isAvailable shows it only when at least one config
 * includes the file and none is directory-based. applyFix resolves the registered reference and
 * takes its first result. It then asks the config utility to add that result's file to each
 * including config, logging an error for each one that fails. The displayed name uses the file
 * name captured at construction.
 */
package com.intellij.lang.typescript.intentions;

import com.intellij.codeInsight.intention.HighPriorityAction;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.validation.fixes.FixAndIntentionAction;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigService;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;
import com.intellij.util.ArrayUtil;

import java.util.Collection;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class TypeScriptAddFileToConfigFix extends FixAndIntentionAction implements HighPriorityAction {

  public static final Logger LOGGER = Logger.getInstance(TypeScriptAddFileToConfigFix.class);
  @NotNull
  private final String myFileName;

  public TypeScriptAddFileToConfigFix(@NotNull JSReferenceExpression referenceExpression, @NotNull PsiElement element) {
    // applyFix casts the element it receives to JSReferenceExpression, so the registered element
    // must be this expression.
    registerElementRefForFix(referenceExpression, null);
    final PsiFile file = element.getContainingFile();
    // Taken from the element passed in, not from the later resolve target; it is only used in the
    // displayed name.
    myFileName = file.getName();
  }

  @Override
  protected boolean isAvailable(Project project, PsiElement element, Editor editor, PsiFile file) {
    VirtualFile virtualFile = file.getVirtualFile();
    if (virtualFile == null) {
      return false;
    }
    final TypeScriptConfigService service = TypeScriptConfigService.Provider.get(project);
    if (service == null) {
      return false;
    }
    Collection<TypeScriptConfig> includes = service.getConfigInclude(virtualFile);

    for (TypeScriptConfig include : includes) {
      // One directory-based including config hides the fix even if others would qualify.
      if (include.isDirectoryBased()) {
        return false;
      }
    }
    return !includes.isEmpty();
  }

  @Override
  public boolean startInWriteAction() {
    // The fix edits config files, so it must run inside a write action.
    return true;
  }

  @Override
  protected void applyFix(Project project, PsiElement reference, PsiFile file, Editor editor) {
    final JSReferenceExpression expression = (JSReferenceExpression)reference;
    ResolveResult[] results = expression.multiResolve(false);
    if (results.length == 0) {
      return;
    }
    // Only the first resolve result is used when the reference is ambiguous.
    ResolveResult item = ArrayUtil.getFirstElement(results);
    if (!(item instanceof JSResolveResult)) {
      return;
    }
    JSResolveResult jsResolveResult = (JSResolveResult)item;
    PsiElement element = jsResolveResult.getElement();


    final VirtualFile virtualFile = file.getVirtualFile();
    final TypeScriptConfigService service = TypeScriptConfigService.Provider.get(project);
    if (service == null) {
      return;
    }
    Collection<TypeScriptConfig> includes = service.getConfigInclude(virtualFile);
    if (includes.isEmpty()) {
      return;
    }

    assert element != null;
    PsiFile psiFileForResolvedElement = element.getContainingFile();
    final VirtualFile virtualFileToAdd = psiFileForResolvedElement.getVirtualFile();

    // Each config is tried independently; a failure is logged and the loop continues with the
    // rest.
    for (TypeScriptConfig include : includes) {
      if (!TypeScriptConfigUtil.addVirtualFileToConfigFiles(project, virtualFileToAdd, include)) {
        LOGGER.error("Cannot add reference to tsconfig.json \n" + include.toString());
      }
    }
  }

  @Override
  @Nls
  @NotNull
  public String getName() {
    String s = String.format("Add file '%s' to tsconfig.json", myFileName);
    return s;
  }
}
