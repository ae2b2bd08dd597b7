package com.intellij.lang.javascript.documentation;

import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Documentation of JavaScript elements; the quick navigation text (the one-line info on hover) comes from its builder.
 */
public class JSDocumentationProvider {
  /** The spelling of the return tag last chosen in completion ("return" or "returns"), used for tags written later. */
  private static volatile String ourReturnTag = "return";

  private final @NotNull JSQuickNavigateBuilder myQuickNavigateBuilder;

  public JSDocumentationProvider() {
    this(new JSQuickNavigateBuilder());
  }

  public JSDocumentationProvider(@NotNull JSQuickNavigateBuilder quickNavigateBuilder) {
    myQuickNavigateBuilder = quickNavigateBuilder;
  }

  public @NotNull JSQuickNavigateBuilder getQuickNavigateBuilder() {
    return myQuickNavigateBuilder;
  }

  public static void setReturnTag(@NotNull String returnTag) {
    ourReturnTag = returnTag;
  }

  /** Appends the parameter's line of a generated doc comment: its tag and name. */
  protected void appendParameterDoc(@NotNull StringBuilder builder, @NotNull JSParameter parameter) {
    builder.append("* @param ").append(parameter.getName());
  }

  /** The return type that the documentation of the function shows. */
  @Nullable
  protected JSType getFunctionReturnTypeForInfoDoc(@NotNull JSFunction function) {
    return function.getReturnType();
  }

  /** The text of the type in a generated doc comment. */
  @NotNull
  protected String getTypeTextForGenerateDoc(@NotNull JSType type) {
    return type.getTypeText(JSType.TypeTextFormat.PRESENTABLE);
  }

  /** The element whose documentation is shown for the context element, when it is not the element itself; none here. */
  @Nullable
  public PsiElement getCustomDocumentationElement(@NotNull Editor editor, @NotNull PsiFile file, @Nullable PsiElement contextElement) {
    return null;
  }
}
