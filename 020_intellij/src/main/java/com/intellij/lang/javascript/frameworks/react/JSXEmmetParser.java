/*
 * Adapts the XML Emmet parser to JSX output. After the base parser accepts a template, void HTML
 * elements are rewritten into self-closing form, and the HTML attribute names class and for are
 * renamed to their JSX spellings in the generated markup.
 */
package com.intellij.lang.javascript.frameworks.react;

import com.intellij.codeInsight.template.CustomTemplateCallback;
import com.intellij.codeInsight.template.emmet.XmlEmmetParser;
import com.intellij.codeInsight.template.emmet.generators.ZenCodingGenerator;
import com.intellij.codeInsight.template.emmet.tokens.TemplateToken;
import com.intellij.codeInsight.template.emmet.tokens.ZenCodingToken;
import com.intellij.codeInsight.template.impl.TemplateImpl;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.XmlRecursiveElementWalkingVisitor;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.xml.util.HtmlUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class JSXEmmetParser extends XmlEmmetParser {
  public JSXEmmetParser(List<ZenCodingToken> tokens,
                        CustomTemplateCallback callback,
                        ZenCodingGenerator generator,
                        boolean surroundWithTemplate) {
    super(tokens, callback, generator, surroundWithTemplate);
  }

  /**
   * Name the base parser uses for the class attribute; JSX spells it className.
   */
  @NotNull
  @Override
  protected String getClassAttributeName() {
    return "className";
  }

  /**
   * Post-processing happens only when the base parser accepted the template; the returned flag is
   * the latest base result, so a rejected second pass returns false and skips the attribute
   * renaming.
   */
  @Override
  protected boolean setTemplate(TemplateToken token, TemplateImpl template) {
    boolean result = super.setTemplate(token, template);
    if (result) {
      final XmlFile file = token.getFile();
      final TemplateImpl tmpl = token.getTemplate();
      if (file != null && tmpl != null) {
        final XmlTag tag = file.getRootTag();
        // Only void HTML elements such as br qualify, and only when the template text ends in a
        // plain '>' with neither '/>' nor a matching closing tag.
        if (tag != null && HtmlUtil.isSingleHtmlTag(tag.getName())) {
          String templateText = tmpl.getTemplateText();
          if (StringUtil.endsWithChar(templateText, '>') &&
              !(StringUtil.endsWith(templateText, "/>") || StringUtil.endsWith(templateText, "</" + tag.getName() + ">"))) {
            String templateTextNew = tmpl.getString();
            // The last '>' of the template string becomes '/>', so <br> turns into <br/>; the copy
            // is reparsed into segments and passed back to the base parser, leaving the token with
            // the self-closing form.
            int index = templateTextNew.lastIndexOf(">");
            if (index >= 0) {
              TemplateImpl newTemplate = tmpl.copy();
              newTemplate.setString(templateTextNew.substring(0, index) + "/>" + templateTextNew.substring(index + 1));
              newTemplate.parseSegments();
              result = super.setTemplate(token, newTemplate);
            }
          }
        }
      }

      if (result) {
        replaceUnsupportedAttributes(token);
      }
    }
    return result;
  }

  /**
   * Visits every attribute in the token's generated file, renaming class to className and for to
   * htmlFor, matched case-insensitively; each rename changes the PSI, so it runs inside its own
   * write command.
   */
  private static void replaceUnsupportedAttributes(TemplateToken token) {
    final XmlFile file = token.getFile();
    if (file != null) {
      file.accept(new XmlRecursiveElementWalkingVisitor() {
        @Override
        public void visitXmlAttribute(final XmlAttribute attribute) {
          if ("class".equalsIgnoreCase(attribute.getName())) {
            WriteCommandAction.runWriteCommandAction(file.getProject(), new Runnable() {
              @Override
              public void run() {
                attribute.setName("className");
              }
            });
          }
          else if ("for".equalsIgnoreCase(attribute.getName())) {
            WriteCommandAction.runWriteCommandAction(file.getProject(), new Runnable() {
              @Override
              public void run() {
                attribute.setName("htmlFor");
              }
            });
          }
        }
      });
    }
  }
}
