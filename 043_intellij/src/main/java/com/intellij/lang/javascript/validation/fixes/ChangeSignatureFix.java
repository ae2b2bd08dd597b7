package com.intellij.lang.javascript.validation.fixes;

import com.intellij.codeInsight.FileModificationService;
import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.refactoring.changeSignature.JSParameterInfo;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gives a function the proposed signature: its parameter list is written again from the parameter infos (name, type,
 * initializer, rest), and where an overriding return type is given, the return type is set to it. The call sites keep
 * their arguments, since the fixes that propose a signature change only types.
 */
public class ChangeSignatureFix extends LocalQuickFixAndIntentionActionOnPsiElement {
  @NotNull private final List<JSParameterInfo> myParameters;

  public ChangeSignatureFix(@NotNull JSFunction function, @NotNull List<JSParameterInfo> parameters) {
    super(function);
    myParameters = new ArrayList<>(parameters);
  }

  /** The return type the function gets, or null to keep the one it has. */
  @Nullable
  protected String getOverriddenReturnType() {
    return null;
  }

  /** The parameter list text of the proposed signature, ActionScript style: (name:Type = initializer, ...rest). */
  @NotNull
  String getParameterListText() {
    StringBuilder text = new StringBuilder("(");
    for (JSParameterInfo parameter : myParameters) {
      if (text.length() > 1) text.append(", ");
      if (parameter.isRest()) text.append("...");
      text.append(parameter.isDestructuringParameter() ? parameter.getDeclarationText() : parameter.getName());
      if (!parameter.getTypeText().isEmpty()) text.append(":").append(parameter.getTypeText());
      if (!parameter.getInitializer().isEmpty()) text.append(" = ").append(parameter.getInitializer());
    }
    return text.append(")").toString();
  }

  @Override
  public void invoke(@NotNull Project project,
                     @NotNull PsiFile file,
                     @Nullable Editor editor,
                     @NotNull PsiElement startElement,
                     @NotNull PsiElement endElement) {
    if (!(startElement instanceof JSFunction)) return;
    if (!FileModificationService.getInstance().preparePsiElementForWrite(startElement)) return;
    JSFunction function = (JSFunction)startElement;
    JSParameterList parameterList = function.getParameterList();
    Document document = PsiDocumentManager.getInstance(project).getDocument(function.getContainingFile());
    if (parameterList == null || document == null) return;

    // the return type comes after the parameter list, so it is changed first and the list's offsets stay valid
    String returnType = getOverriddenReturnType();
    PsiElement returnTypeElement = function.getReturnTypeElement();
    if (returnType != null && returnTypeElement != null) {
      document.replaceString(returnTypeElement.getTextRange().getStartOffset(), returnTypeElement.getTextRange().getEndOffset(), returnType);
    }
    else if (returnType != null) {
      document.insertString(parameterList.getTextRange().getEndOffset(), ":" + returnType);
    }
    document.replaceString(parameterList.getTextRange().getStartOffset(), parameterList.getTextRange().getEndOffset(), getParameterListText());
    PsiDocumentManager.getInstance(project).commitDocument(document);
  }

  @NotNull
  @Override
  public String getText() {
    String returnType = getOverriddenReturnType();
    return JSBundle.message("javascript.fix.change.signature", ((JSFunction)getStartElement()).getName(),
                            getParameterListText() + (returnType != null ? ":" + returnType : ""));
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return getText();
  }
}
