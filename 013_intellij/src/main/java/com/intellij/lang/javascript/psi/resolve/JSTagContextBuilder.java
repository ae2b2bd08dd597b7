package com.intellij.lang.javascript.psi.resolve;

import com.intellij.psi.PsiFile;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Types of the tags of Bindows application XML files. */
public final class JSTagContextBuilder {
  private JSTagContextBuilder() {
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
