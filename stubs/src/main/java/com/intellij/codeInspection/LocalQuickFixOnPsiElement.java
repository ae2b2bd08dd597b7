// Stand-in for the host: a quick fix bound to a range of elements (held directly here, not by smart pointers).
package com.intellij.codeInspection;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs invoke over the start and end elements held since construction, and only while both are
 * still valid; the one-element constructor uses that element as both ends.
 */
public abstract class LocalQuickFixOnPsiElement implements LocalQuickFix {
  private final PsiElement myStartElement;
  private final PsiElement myEndElement;

  protected LocalQuickFixOnPsiElement(@NotNull PsiElement element) {
    this(element, element);
  }

  protected LocalQuickFixOnPsiElement(@NotNull PsiElement startElement, @NotNull PsiElement endElement) {
    myStartElement = startElement;
    myEndElement = endElement;
  }

  public abstract @NotNull String getText();

  @Override
  public abstract @NotNull String getFamilyName();

  @Override
  public @NotNull String getName() {
    return getText();
  }

  public abstract void invoke(@NotNull Project project, @NotNull PsiFile file, @NotNull PsiElement startElement,
                              @NotNull PsiElement endElement);

  public boolean isAvailable() {
    return myStartElement != null && myStartElement.isValid() && myEndElement != null && myEndElement.isValid();
  }

  /** Whether the fix applies to these elements of the file: the elements are enough here. */
  public boolean isAvailable(@NotNull Project project, @NotNull PsiFile file, @NotNull PsiElement startElement, @NotNull PsiElement endElement) {
    return true;
  }

  protected final @Nullable PsiElement getStartElement() {
    return myStartElement != null && myStartElement.isValid() ? myStartElement : null;
  }

  protected final @Nullable PsiElement getEndElement() {
    return myEndElement != null && myEndElement.isValid() ? myEndElement : null;
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    if (isAvailable()) invoke(project, myStartElement.getContainingFile(), myStartElement, myEndElement);
  }

  @Override
  public boolean startInWriteAction() {
    return true;
  }
}
