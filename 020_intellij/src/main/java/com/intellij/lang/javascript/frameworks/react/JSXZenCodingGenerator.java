/*
 * Emmet generator for JSX code. It decides where JSX expansion applies, builds element templates
 * and hands parsing to the JSX parser. It also exposes an on/off setting stored in
 * JSXEmmetOptions, which isEnabled reads and the settings page reads and writes, so unchecking the
 * box turns the generator off.
 */
package com.intellij.lang.javascript.frameworks.react;

import com.intellij.codeInsight.template.CustomTemplateCallback;
import com.intellij.codeInsight.template.emmet.EmmetParser;
import com.intellij.codeInsight.template.emmet.generators.XmlZenCodingGeneratorImpl;
import com.intellij.codeInsight.template.emmet.generators.ZenCodingGenerator;
import com.intellij.codeInsight.template.emmet.tokens.ZenCodingToken;
import com.intellij.codeInsight.template.impl.TemplateImpl;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.psi.PsiElement;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBPanel;
import com.intellij.xml.util.HtmlUtil;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSXZenCodingGenerator extends XmlZenCodingGeneratorImpl {

  /**
   * Accepts a context that is JSX and that the XML generator would accept, or one where the JSX
   * HTML context holds in its non-completion form, which also allows qualified references.
   */
  @Override
  public boolean isMyContext(@NotNull PsiElement context, boolean wrapping) {
    return notWeirdContext(context, wrapping) || JSXHtmlContextType.isInContext(context, false);
  }

  @Override
  public boolean isHtml(@NotNull CustomTemplateCallback callback) {
    return true; //valid always
  }

  /**
   * Builds markup for a tag name: a void element closes itself, so br gives <br/>, while div gives
   * <div>$END$</div> with the caret marker between the tags.
   */
  @Override
  public TemplateImpl createTemplateByKey(@NotNull String key) {
    StringBuilder builder = new StringBuilder();
    builder.append("<").append(key);
    if (!HtmlUtil.isSingleHtmlTag(key)) {
      builder.append(">$END$</").append(key).append('>');
    }
    else {
      builder.append("/>");
    }
    return new TemplateImpl("", builder.toString(), "");
  }

  /**
   * Parsing goes through JSXEmmetParser, which applies the JSX rewrites each time a template is
   * set.
   */
  @NotNull
  @Override
  public EmmetParser createParser(List<ZenCodingToken> tokens,
                                  CustomTemplateCallback callback,
                                  ZenCodingGenerator generator,
                                  boolean surroundWithTemplate) {
    return new JSXEmmetParser(tokens, callback, generator, surroundWithTemplate);
  }

  private boolean notWeirdContext(PsiElement context, boolean wrapping) {
    return DialectDetector.isJSX(context) && super.isMyContext(context, wrapping);
  }

  @Override
  public boolean isEnabled() {
    return JSXEmmetOptions.getInstance().isEmmetEnabled();
  }

  @Nullable
  @Override
  public Configurable createConfigurable() {
    return new MyConfigurable();
  }

  /**
   * Settings page holding one checkbox that mirrors JSXEmmetOptions; disposal nulls the checkbox,
   * which is why every method checks it for null first.
   */
  private static class MyConfigurable implements SearchableConfigurable {
    private JBCheckBox myEnabledCheckBox = new JBCheckBox("Enable JSX Emmet");

    @NotNull
    @Override
    public String getId() {
      return "reference.idesettings.emmet.jsx";
    }

    @Nullable
    @Override
    public Runnable enableSearch(String option) {
      return null;
    }

    @Nls
    @Override
    public String getDisplayName() {
      return "JSX";
    }

    @Nullable
    @Override
    public String getHelpTopic() {
      // The help topic reuses the page id.
      return getId();
    }

    @Nullable
    @Override
    public JComponent createComponent() {
      final JBPanel panel = new JBPanel(new BorderLayout());
      if (myEnabledCheckBox != null) {
        panel.add(myEnabledCheckBox, BorderLayout.NORTH);
      }
      return panel;
    }

    @Override
    public boolean isModified() {
      // Reports a change only when the checkbox differs from the stored option; after disposal it
      // reports none.
      return myEnabledCheckBox != null && myEnabledCheckBox.isSelected() != JSXEmmetOptions.getInstance().isEmmetEnabled();
    }

    @Override
    public void apply() throws ConfigurationException {
      if (myEnabledCheckBox != null) {
        JSXEmmetOptions.getInstance().setEmmetEnabled(myEnabledCheckBox.isSelected());
      }
    }

    @Override
    public void reset() {
      if (myEnabledCheckBox != null) {
        myEnabledCheckBox.setSelected(JSXEmmetOptions.getInstance().isEmmetEnabled());
      }
    }

    @Override
    public void disposeUIResources() {
      myEnabledCheckBox = null;
    }
  }
}
