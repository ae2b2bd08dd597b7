package com.intellij.lang.javascript.validation.fixes;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.MultiMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Adds to a class one member for each element to process, from the text its subclass builds for
 * that element.
 */
public abstract class BaseCreateMethodsFix<T extends JSNamedElement> {
  protected final JSClass myJsClass;
  private final List<T> myElementsToProcess = new ArrayList<>();

  protected BaseCreateMethodsFix(JSClass jsClass) {
    myJsClass = jsClass;
  }

  /** The member text for one element; an empty text adds nothing. */
  public abstract String buildFunctionText(T fun, @Nullable MultiMap<String, String> types);

  public void setElementsToProcess(@NotNull Collection<? extends T> elements) {
    myElementsToProcess.clear();
    myElementsToProcess.addAll(elements);
  }

  @NotNull
  public List<T> getElementsToProcess() {
    return myElementsToProcess;
  }

  /** Adds the members in the order of the elements, each after the one before it. */
  public void invoke(@NotNull Project project, Editor editor, PsiFile file) throws IncorrectOperationException {
    for (T element : myElementsToProcess) {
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

  /** The code text of the type as written in the class, or null without a type. */
  @Nullable
  public static String getProcessedType(@Nullable JSType type, @NotNull JSClass jsClass, @Nullable PsiElement context) {
    return type == null ? null : type.getTypeText(JSType.TypeTextFormat.CODE);
  }
}
