package com.intellij.lang.javascript.flex;

import com.intellij.ide.util.PsiElementListCellRenderer;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Shows a JavaScript element in a list by its name, with its namespace (or its file) in parentheses. */
public class JSQualifiedNamedElementRenderer<T extends PsiElement> extends PsiElementListCellRenderer<T> {
  @Override
  public String getElementText(T element) {
    return element instanceof PsiNamedElement named ? StringUtil.notNullize(named.getName()) : "";
  }

  @Nullable
  @Override
  protected String getContainerText(T element, String name) {
    return getContainerText(element);
  }

  /** "(namespace)" for an element in a namespace, else "(file name)"; null when it has neither. */
  @Nullable
  public static String getContainerText(@NotNull PsiElement element) {
    String qualifiedName = getQualifiedName(element);
    int dot = qualifiedName == null ? -1 : qualifiedName.lastIndexOf('.');
    if (dot > 0) return "(" + qualifiedName.substring(0, dot) + ")";
    PsiFile file = element.getContainingFile();
    return file == null ? null : "(" + file.getName() + ")";
  }

  /** The element's name qualified by its namespace; its plain name when it has no qualified one. */
  @Nullable
  public static String getQualifiedName(@NotNull PsiElement element) {
    if (element instanceof JSQualifiedNamedElement qualified) {
      String qualifiedName = qualified.getQualifiedName();
      if (qualifiedName != null) return qualifiedName;
    }
    return element instanceof PsiNamedElement named ? named.getName() : null;
  }
}
