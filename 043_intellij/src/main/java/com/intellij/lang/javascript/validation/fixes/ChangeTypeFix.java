/*
 * Rewrites a declared type as plain document text, not by building new PSI. The start element
 * picks the anchor: a function uses its return type element and parameter list, and a variable
 * uses its type element and name identifier. The written type is replaced or ": type" is inserted,
 * and then the document is committed so the PSI tree matches the edit. The label comes from a
 * caller-supplied bundle key.
 */
package com.intellij.lang.javascript.validation.fixes;

import com.intellij.codeInsight.FileModificationService;
import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Changes the declared type of a variable or parameter, or the return type of a function, to the given type: the
 * written type is replaced, and where none is written ": type" is put after the name (a variable) or after the
 * parameter list (a function).
 */
public class ChangeTypeFix extends LocalQuickFixAndIntentionActionOnPsiElement {
  @NotNull private final String myType;
  /**
   * Bundle key of the fix's label; the message receives the element's name as its first argument
   * and the new type as its second.
   */
  @NotNull private final String myMessageKey;

  public ChangeTypeFix(@NotNull JSNamedElement element, @NotNull String type, @NotNull String messageKey) {
    super(element);
    myType = type;
    myMessageKey = messageKey;
  }

  @Override
  public void invoke(@NotNull Project project,
                     @NotNull PsiFile file,
                     @Nullable Editor editor,
                     @NotNull PsiElement startElement,
                     @NotNull PsiElement endElement) {
    // Stops without editing when the element's file cannot be made writable.
    if (!FileModificationService.getInstance().preparePsiElementForWrite(startElement)) return;
    Document document = PsiDocumentManager.getInstance(project).getDocument(startElement.getContainingFile());
    if (document == null) return;

    PsiElement typeElement = null;
    PsiElement anchor = null;
    // Elements that are neither functions nor variables leave both values null, and the method
    // returns below without any edit.
    if (startElement instanceof JSFunction) {
      typeElement = ((JSFunction)startElement).getReturnTypeElement();
      JSParameterList parameterList = ((JSFunction)startElement).getParameterList();
      anchor = parameterList;
    }
    else if (startElement instanceof JSVariable) {
      typeElement = ((JSVariable)startElement).getTypeElement();
      // A variable that has neither a written type nor a name identifier gets no insertion point
      // and is left unchanged.
      anchor = ((JSVariable)startElement).getNameIdentifier();
    }

    if (typeElement != null) {
      document.replaceString(typeElement.getTextRange().getStartOffset(), typeElement.getTextRange().getEndOffset(), myType);
    }
    else if (anchor != null) {
      // For example, with type 'number', an untyped variable 'x' becomes 'x:number', and a
      // function 'f(a)' without a return type becomes 'f(a):number'.
      document.insertString(anchor.getTextRange().getEndOffset(), ":" + myType);
    }
    else {
      // Nothing was edited, so the commit is skipped.
      return;
    }
    // Commits so the PSI tree reflects the text edit before other code reads it.
    PsiDocumentManager.getInstance(project).commitDocument(document);
  }

  @NotNull
  @Override
  public String getText() {
    // The cast relies on the constructor taking a JSNamedElement as the start element.
    return JSBundle.message(myMessageKey, ((JSNamedElement)getStartElement()).getName(), myType);
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return getText();
  }
}
