package com.intellij.lang.javascript.frameworks.react.references;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiReferenceBase;
import com.intellij.psi.xml.XmlTag;
import org.jetbrains.annotations.NotNull;

/**
 * Reference from a qualified JSX tag name to one of its qualifier parts, e.g. "ns" in {@code <ns.Button/>}.
 */
public abstract class JSXNamespaceReference extends PsiReferenceBase<XmlTag> {
  protected JSXNamespaceReference(@NotNull XmlTag tag, @NotNull TextRange rangeInElement) {
    super(tag, rangeInElement);
  }

  /** True when the qualifier is {@code this}, as in {@code <this.Button/>}. */
  public boolean isThisQualifier() {
    return "this".equals(getRangeInElement().substring(String.valueOf(getElement().getText())));
  }
}
