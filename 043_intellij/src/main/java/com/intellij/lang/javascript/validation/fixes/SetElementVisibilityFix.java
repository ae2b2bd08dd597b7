/*
 * Offers a quick fix that changes the access modifier of a JavaScript class, interface, function
 * or variable, either to an AccessType value or to a namespace name. Each constructor sets one of
 * myVisibility and myNamespace and leaves the other null, and both getText and invoke branch on
 * whether myVisibility is non-null. invoke edits the owner's attribute list through
 * JSAttributeListWrapper, overriding the access type or the namespace, then applies the wrapper
 * back to the owner.
 */
package com.intellij.lang.javascript.validation.fixes;

import com.intellij.codeInsight.FileModificationService;
import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.ui.JSFormatUtil;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

public class SetElementVisibilityFix extends LocalQuickFixAndIntentionActionOnPsiElement {
  /**
   * Null when the namespace constructor was used; myNamespace then supplies both the shown text
   * and the override.
   */
  private final JSAttributeList.AccessType myVisibility;
  private final String myNamespace;

  public SetElementVisibilityFix(JSAttributeListOwner method, @NotNull JSAttributeList.AccessType visibility) {
    super(method);
    myVisibility = visibility;
    myNamespace = null;
  }

  public SetElementVisibilityFix(JSAttributeListOwner method, @NotNull String namespace) {
    super(method);
    myVisibility = null;
    myNamespace = namespace;
  }

  @NotNull
  public String getText() {
    // The start element is the owner given to the constructor; it is null-checked here, and a null
    // yields empty text.
    final JSAttributeListOwner myClassOrMethod = (JSAttributeListOwner)getStartElement();

    if (myClassOrMethod == null) return "";
    // Stays empty for an owner that is none of the class, function or variable kinds, so the final
    // message then carries an empty element description.
    String type = "";

    if (myClassOrMethod instanceof JSClass) {
      type = JSBundle.message(((JSClass) myClassOrMethod).isInterface() ? "interface.description" : "class.description",
                              myClassOrMethod.getName());
    } else if (myClassOrMethod instanceof JSFunction) {
      // Constructor is tested before getter and setter, so a function that answers true to several
      // checks is described by the first match only.
      if (((JSFunction)myClassOrMethod).isConstructor()) {
        type = JSBundle.message("constructor.description", myClassOrMethod.getName());
      } else if (((JSFunction)myClassOrMethod).isGetProperty()) {
        type = JSBundle.message("getter.description", myClassOrMethod.getName());
      } else if (((JSFunction)myClassOrMethod).isSetProperty()) {
        type = JSBundle.message("setter.description", myClassOrMethod.getName());
      } else {
        type = JSBundle.message("method.description", myClassOrMethod.getName());
      }
    } else if (myClassOrMethod instanceof JSVariable) {
      type = JSBundle.message(((JSVariable) myClassOrMethod).isConst() ? "constant.description" : "field.description",
                              myClassOrMethod.getName());
    }
    // An access type is turned into its display text by JSFormatUtil; a namespace name is shown as
    // given.
    final String newVisibility = myVisibility != null ? JSFormatUtil.formatVisibility(myVisibility) : myNamespace;

    return JSBundle.message("javascript.fix.set.element.visibility", type, newVisibility);
  }

  @NotNull 
  public String getFamilyName() {
    return getText();
  }

  public void invoke(@NotNull Project project, @NotNull PsiFile file, Editor editor, @NotNull PsiElement startElement,
                     @NotNull PsiElement endElement) {
    // Returns without any change when the element's file cannot be prepared for writing.
    if (!FileModificationService.getInstance().preparePsiElementForWrite(startElement)) return;

    JSAttributeList list = ((JSAttributeListOwner)startElement).getAttributeList();
    // The changes are made on the wrapper and reach the element only when applyTo runs at the end.
    JSAttributeListWrapper wrapper = new JSAttributeListWrapper(list);

    if (myVisibility != null) {
      wrapper.overrideAccessType(myVisibility);
    } else {
      wrapper.overrideNamespace(myNamespace);
    }
    wrapper.applyTo((JSAttributeListOwner)startElement);
  }

  public boolean startInWriteAction() {
    return true;
  }
}
