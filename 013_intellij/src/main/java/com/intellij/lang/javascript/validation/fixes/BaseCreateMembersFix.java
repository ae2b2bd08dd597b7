package com.intellij.lang.javascript.validation.fixes;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.psi.PsiElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A fix that adds members for the elements chosen to process. */
public abstract class BaseCreateMembersFix<T extends JSElement> {
  private final List<T> myElementsToProcess = new ArrayList<>();

  public void setElementsToProcess(@NotNull Collection<? extends T> elements) {
    myElementsToProcess.clear();
    myElementsToProcess.addAll(elements);
  }

  @NotNull
  public List<T> getElementsToProcess() {
    return myElementsToProcess;
  }

  /** The code text of the type as written in the member owner, or null without a type. */
  @Nullable
  public static String getProcessedType(@Nullable JSType type, @NotNull PsiElement owner, @Nullable PsiElement context) {
    return type == null ? null : type.getTypeText(JSType.TypeTextFormat.CODE);
  }
}
