// Stand-in for the host: the Emmet generator of XML and HTML tags.
package com.intellij.codeInsight.template.emmet.generators;

import com.intellij.codeInsight.template.CustomTemplateCallback;
import com.intellij.codeInsight.template.emmet.EmmetParser;
import com.intellij.codeInsight.template.emmet.XmlEmmetParser;
import com.intellij.codeInsight.template.emmet.tokens.ZenCodingToken;
import com.intellij.codeInsight.template.impl.TemplateImpl;
import com.intellij.openapi.options.Configurable;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public abstract class XmlZenCodingGeneratorImpl extends ZenCodingGenerator {
  /**
   * This stub always returns false, so no element is taken as XML context; the real generator
   * checks the element.
   */
  public boolean isMyContext(@NotNull PsiElement context, boolean wrapping) {
    return false;
  }

  public TemplateImpl createTemplateByKey(@NotNull String key) {
    return null;
  }

  public @NotNull EmmetParser createParser(List<ZenCodingToken> tokens, CustomTemplateCallback callback, ZenCodingGenerator generator, boolean surroundWithTemplate) {
    return new XmlEmmetParser(tokens, callback, generator, surroundWithTemplate);
  }

  public boolean isEnabled() {
    return true;
  }

  public @Nullable Configurable createConfigurable() {
    return null;
  }

  public boolean isHtml(@NotNull CustomTemplateCallback callback) {
    return false;
  }
}
