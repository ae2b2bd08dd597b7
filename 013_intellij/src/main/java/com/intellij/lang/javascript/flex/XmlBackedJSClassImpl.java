package com.intellij.lang.javascript.flex;

import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import org.jetbrains.annotations.NotNull;

/** A class declared by an XML file: its script parts are injected into the file's tags and attributes. */
public class XmlBackedJSClassImpl {
  /** Whether the script file is the value of an "implements" attribute, the list of interfaces the class implements. */
  public static boolean isImplementsAttribute(@NotNull JSFile file) {
    PsiElement context = file.getContext();
    if (!(context instanceof XmlAttributeValue)) return false;
    PsiElement attribute = context.getParent();
    return attribute instanceof XmlAttribute && "implements".equals(((XmlAttribute)attribute).getName());
  }
}
