/*
 * Parses Emmet abbreviations inside JSX by reusing the XML Emmet parser, passing every constructor
 * argument through. The one change is the attribute name used for classes.
 */
package com.intellij.lang.javascript.frameworks.react;

import com.intellij.codeInsight.template.CustomTemplateCallback;
import com.intellij.codeInsight.template.emmet.XmlEmmetParser;
import com.intellij.codeInsight.template.emmet.generators.ZenCodingGenerator;
import com.intellij.codeInsight.template.emmet.tokens.ZenCodingToken;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * @see XmlEmmetParser
 */
public class JSXEmmetParser extends XmlEmmetParser {

  public JSXEmmetParser(List<ZenCodingToken> tokens,
                        CustomTemplateCallback callback,
                        ZenCodingGenerator generator,
                        boolean surroundWithTemplate) {
    super(tokens, callback, generator, surroundWithTemplate);
  }

  @NotNull
  @Override
  protected String getClassAttributeName() {
    // JSX code writes CSS classes through the className attribute, so class shorthand has to
    // produce that name.
    return "className";
  }
}
