package com.intellij.lang.javascript.psi;

/**
 * An XML literal used as an expression (E4X or JSX markup).
 */
public interface JSXmlLiteralExpression extends JSExpression {
  /** The name of the literal's outer tag ({@code div} for {@code <div ...>}), or null for a fragment or no tag. */
  default @org.jetbrains.annotations.Nullable String getName() {
    String text = getText();
    int start = text.indexOf('<') + 1;
    int end = start;
    while (start > 0 && end < text.length() && !Character.isWhitespace(text.charAt(end)) && "/>".indexOf(text.charAt(end)) < 0) end++;
    return end > start ? text.substring(start, end) : null;
  }

  /** The attribute of the name on the outer tag, or null. */
  default @org.jetbrains.annotations.Nullable com.intellij.psi.xml.XmlAttribute getAttribute(@org.jetbrains.annotations.NotNull String name) {
    for (com.intellij.psi.PsiElement child : getChildren()) {
      if (child instanceof com.intellij.psi.xml.XmlAttribute && name.equals(((com.intellij.psi.xml.XmlAttribute)child).getName())) {
        return (com.intellij.psi.xml.XmlAttribute)child;
      }
    }
    return null;
  }
}
