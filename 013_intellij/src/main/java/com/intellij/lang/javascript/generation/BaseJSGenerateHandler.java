package com.intellij.lang.javascript.generation;

import com.intellij.codeInsight.hint.HintManager;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.validation.fixes.BaseCreateMethodsFix;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Generates members into the class at the caret: the subclass collects the candidates and makes
 * the fix that writes them.
 */
public abstract class BaseJSGenerateHandler {
  protected abstract void collectCandidates(JSClass clazz, Collection<JSNamedElementNode> candidates);

  /** The bundle key of the title of the candidates chooser. */
  protected abstract String getTitleKey();

  /** The message shown when the class has no candidate. */
  protected abstract String getNoCandidatesMessage();

  protected abstract BaseCreateMethodsFix createFix(JSClass clazz);

  /** The class enclosing the caret, or null. */
  @Nullable
  public static JSClass findClass(@NotNull PsiFile file, @NotNull Editor editor) {
    int offset = editor.getCaretModel().getOffset();
    PsiElement element = file.findElementAt(offset);
    if (element == null && offset > 0) element = file.findElementAt(offset - 1);
    return PsiTreeUtil.getParentOfType(element, JSClass.class);
  }

  @SuppressWarnings("unchecked")
  public void invoke(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
    JSClass clazz = findClass(file, editor);
    if (clazz == null) return;
    List<JSNamedElementNode> candidates = new ArrayList<>();
    collectCandidates(clazz, candidates);
    if (candidates.isEmpty()) {
      HintManager.getInstance().showErrorHint(editor, getNoCandidatesMessage());
      return;
    }
    // The host offers no member chooser here: every candidate is generated.
    List<JSNamedElement> elements = new ArrayList<>();
    for (JSNamedElementNode candidate : candidates) {
      elements.add(candidate.getPsiElement());
    }
    BaseCreateMethodsFix fix = createFix(clazz);
    fix.setElementsToProcess(elements);
    fix.invoke(project, editor, file);
  }
}
