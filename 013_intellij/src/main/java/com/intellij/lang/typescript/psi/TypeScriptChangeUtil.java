package com.intellij.lang.typescript.psi;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Makes TypeScript elements from text. */
public final class TypeScriptChangeUtil {
  private TypeScriptChangeUtil() {
  }

  /** The first member of a TypeScript class whose body is the text, or null where none parses. */
  @Nullable
  public static PsiElement createClassMemberFromText(@NotNull Project project, @NotNull String text) {
    ASTNode node = JSChangeUtil.createClassMemberFromText(project, text, JavaScriptSupportLoader.TYPESCRIPT);
    return node == null ? null : node.getPsi();
  }

  /** The TypeScript type written by the text, or null where none parses. */
  @Nullable
  public static PsiElement createTypeFromText(@NotNull Project project, @NotNull String text) {
    ASTNode node = JSChangeUtil.createStatementFromText(project, "var a: " + text + ";", JavaScriptSupportLoader.TYPESCRIPT);
    JSVariable variable = node == null ? null : com.intellij.psi.util.PsiTreeUtil.findChildOfType(node.getPsi(), JSVariable.class);
    return variable == null ? null : variable.getTypeElement();
  }
}
