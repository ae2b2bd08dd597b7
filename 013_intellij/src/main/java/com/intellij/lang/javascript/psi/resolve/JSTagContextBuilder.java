package com.intellij.lang.javascript.psi.resolve;

import com.intellij.psi.PsiFile;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Types of the tags of Bindows application XML files. */
public final class JSTagContextBuilder {
  /** The tag the element stands in, or the element itself when it is in no tag. */
  public final com.intellij.psi.PsiElement element;
  /** The type name of that tag: its Bindows class in a Bindows file, otherwise the given default. */
  public final String typeName;

  private JSTagContextBuilder() {
    element = null;
    typeName = null;
  }

  public JSTagContextBuilder(@NotNull com.intellij.psi.PsiElement element, @NotNull String defaultTypeName) {
    XmlTag tag = com.intellij.psi.util.PsiTreeUtil.getParentOfType(element, XmlTag.class, false);
    this.element = tag != null ? tag : element;
    this.typeName = tag != null && isBindowsXml(element.getContainingFile()) ? getTypeName(tag) : defaultTypeName;
  }

  /** Whether the file is a Bindows application description (root tag {@code Application}). */
  public static boolean isBindowsXml(@Nullable PsiFile file) {
    if (!(file instanceof XmlFile)) return false;
    XmlTag root = ((XmlFile)file).getRootTag();
    return root != null && "Application".equals(root.getLocalName());
  }

  /** The Bindows class a tag stands for: "Bi" before the tag's name. */
  public static @NotNull String getTypeName(@NotNull XmlTag tag) {
    return "Bi" + tag.getLocalName();
  }
}
