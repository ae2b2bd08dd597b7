/*
 * Adds a super type's qualified name to a class's heritage clause by editing the document text.
 * First a keyword is chosen from the interface flag and the class kind. If the list for that
 * keyword already has entries, the name is appended after the last one. Otherwise a new clause is
 * inserted after the class name, or after an existing extends list when the new clause is
 * 'implements'. The document is committed after the edit.
 */
package com.intellij.lang.javascript.validation.fixes;

import com.intellij.codeInsight.FileModificationService;
import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Makes a class extend a class, or implement (an interface: extend) an interface, by the qualified name of the
 * super type: the name joins the written extends or implements list, or a new list is put after the class name.
 */
public class CreateInheritanceFix extends LocalQuickFixAndIntentionActionOnPsiElement {
  @NotNull private final String mySuperQName;
  /**
   * True when the super type is an interface; together with whether the target class is itself an
   * interface, it picks the keyword.
   */
  private final boolean myInterface;

  public CreateInheritanceFix(@NotNull PsiElement clazz, @NotNull String superQName, boolean isInterface) {
    super(clazz);
    mySuperQName = superQName;
    myInterface = isInterface;
  }

  /** The keyword of the list the super type joins: a class implements an interface; anything else extends. */
  @NotNull
  String getKeyword(@NotNull JSClass clazz) {
    return myInterface && !clazz.isInterface() ? "implements" : "extends";
  }

  @Override
  public void invoke(@NotNull Project project,
                     @NotNull PsiFile file,
                     @Nullable Editor editor,
                     @NotNull PsiElement startElement,
                     @NotNull PsiElement endElement) {
    if (!(startElement instanceof JSClass)) return;
    if (!FileModificationService.getInstance().preparePsiElementForWrite(startElement)) return;
    JSClass clazz = (JSClass)startElement;
    Document document = PsiDocumentManager.getInstance(project).getDocument(clazz.getContainingFile());
    if (document == null) return;

    String keyword = getKeyword(clazz);
    JSReferenceList list = "implements".equals(keyword) ? clazz.getImplementsList() : clazz.getExtendsList();
    // A missing list and an empty one are treated alike; both lead to a new clause.
    JSExpression[] written = list != null ? list.getExpressions() : JSExpression.EMPTY_ARRAY;
    if (written.length > 0) {
      // For example, 'class A implements I' with super name 'p.J' becomes 'class A implements I,
      // p.J'.
      document.insertString(written[written.length - 1].getTextRange().getEndOffset(), ", " + mySuperQName);
    }
    else {
      PsiElement name = clazz.getNameIdentifier();
      // Without a name identifier there is no anchor for a new clause, so nothing is edited.
      if (name == null) return;
      // A new implements clause follows an existing extends list so the order stays 'extends ...
      // implements ...'. For example, 'class A extends B' with interface 'p.I' becomes 'class A
      // extends B implements p.I'.
      PsiElement after = "implements".equals(keyword) && clazz.getExtendsList() != null ? clazz.getExtendsList() : name;
      document.insertString(after.getTextRange().getEndOffset(), " " + keyword + " " + mySuperQName);
    }
    PsiDocumentManager.getInstance(project).commitDocument(document);
  }

  @NotNull
  @Override
  public String getText() {
    // The label key depends only on the interface flag, not on the class kind that getKeyword also
    // weighs.
    return JSBundle.message(myInterface ? "javascript.fix.create.inheritance.implement" : "javascript.fix.create.inheritance.extend",
                            mySuperQName);
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return getText();
  }
}
