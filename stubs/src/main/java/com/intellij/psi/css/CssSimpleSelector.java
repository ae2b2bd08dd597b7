// Stand-in for the host: one simple selector (element name plus suffixes) of a CSS selector.
package com.intellij.psi.css;

import com.intellij.psi.css.resolve.CssResolver;
import com.intellij.psi.xml.XmlTag;
import org.jetbrains.annotations.NotNull;

public interface CssSimpleSelector extends CssElement {
  CssSimpleSelector[] EMPTY_ARRAY = new CssSimpleSelector[0];

  CssSelectorSuffix @NotNull [] getSelectorSuffixes();

  boolean isUniversalSelector();

  boolean isMatch(@NotNull XmlTag tag, @NotNull CssResolver resolver);

  @NotNull String getPresentableText();
}
