/*
 * Base of the intentions that rewrite a prepend member. Both availability and invocation locate
 * the prepend member around the caret, and subclasses supply the new element, the label and the
 * family name. The replacement is built only at invoke time.
 */
package com.intellij.lang.ruby.rbs.lang.annotator;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.lang.ruby.rbs.psi.RbsPrependMember;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Replaces the prepend member at the caret with another member that names the same interface.
 */
abstract class RbsReplacePrependIntention implements IntentionAction {
  protected final @NotNull String myInterfaceName;

  RbsReplacePrependIntention(@NotNull String interfaceName) {
    myInterfaceName = interfaceName;
  }

  /**
   * Called from invoke only after a prepend member has been found; subclasses build the element
   * from myInterfaceName.
   */
  protected abstract @NotNull PsiElement createReplacement(@NotNull Project project);

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
    return findPrependMember(editor, file) != null;
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, PsiFile file) {
    RbsPrependMember prependMember = findPrependMember(editor, file);
    if (prependMember != null) {
      prependMember.replace(createReplacement(project));
    }
  }

  @Override
  public boolean startInWriteAction() {
    // Replacing the member changes the PSI, so invoke has to run inside a write action.
    return true;
  }

  private static @Nullable RbsPrependMember findPrependMember(@Nullable Editor editor, @Nullable PsiFile file) {
    // Without an editor or a file there is no caret to look at, so the intention is not offered.
    if (editor == null || file == null) return null;
    return PsiTreeUtil.getParentOfType(file.findElementAt(editor.getCaretModel().getOffset()), RbsPrependMember.class);
  }
}
