package com.intellij.lang.javascript.validation.fixes;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.MultiMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Adds to a class one member for each element to process, from the text its subclass builds for
 * that element.
 */
public abstract class BaseCreateMethodsFix<T extends JSNamedElement> extends BaseCreateMembersFix<T> {
  protected final JSClass myJsClass;

  protected BaseCreateMethodsFix(JSClass jsClass) {
    myJsClass = jsClass;
  }

  /** The member text for one element; an empty text adds nothing. */
  public abstract String buildFunctionText(T fun, @Nullable MultiMap<String, String> types);

  /** Adds the members in the order of the elements, each after the one before it. */
  public void invoke(@NotNull Project project, Editor editor, PsiFile file) throws IncorrectOperationException {
    for (T element : getElementsToProcess()) {
      String text = buildFunctionText(element, null);
      if (StringUtil.isEmpty(text)) continue;
      addMember(text);
    }
  }

  /** Parses the member text in the class's language and adds it at the end of the class. */
  @Nullable
  protected PsiElement addMember(@NotNull String text) {
    JSElement member = JSChangeUtil.createClassMemberPsiFromTextWithContext(text, myJsClass, JSElement.class);
    if (member == null) return null;
    return myJsClass.add(member);
  }
}
