// Stand-in for the host: the parser of Emmet abbreviations for XML and HTML tags.
package com.intellij.codeInsight.template.emmet;

import com.intellij.codeInsight.template.CustomTemplateCallback;
import com.intellij.codeInsight.template.emmet.generators.ZenCodingGenerator;
import com.intellij.codeInsight.template.emmet.tokens.ZenCodingToken;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public class XmlEmmetParser extends EmmetParser {
  public XmlEmmetParser(List<ZenCodingToken> tokens, CustomTemplateCallback callback, ZenCodingGenerator generator, boolean surroundWithTemplate) {
  }

  /** The attribute a class shorthand such as div.foo fills. */
  protected @NotNull String getClassAttributeName() {
    return "class";
  }
}
