/*
 * Supplies Emmet abbreviation expansion inside JSX code. It decides whether the caret position
 * counts as JSX markup, builds the tag template for a single abbreviation key, and hands parsing
 * of the token sequence to JSXEmmetParser. Whether the generator is active comes from the shared
 * JSXEmmetOptions instance. The nested settings page writes that instance in apply and reads it
 * back in reset, so toggling the checkbox switches this generator on or off.
 */
package com.intellij.lang.javascript.frameworks.react;

import com.intellij.codeInsight.template.CustomTemplateCallback;
import com.intellij.codeInsight.template.HtmlTextContextType;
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
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.xml.XmlElement;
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
  @Override
  public boolean isMyContext(@NotNull final CustomTemplateCallback callback, final boolean wrapping) {
    final PsiElement context = callback.getContext();
    // The JSX dialect check comes first, so every later test runs only for JSX files.
    if (!DialectDetector.isJSX(context)) return false; // do our job only in JSX context
    // Only when neither the base XML check nor the HTML text context accepts the position does it
    // fall back to looking at the element where the typed abbreviation starts.
    if (!super.isMyContext(callback, wrapping) && !HtmlTextContextType.isInContext(context)) {
      final String key = computeTemplateKey(callback);
      if (key == null) {
        return false;
      }
      // The abbreviation starts key.length() characters before the caret. For example, caret 20
      // with key "div" gives 17; a negative offset passes null instead of looking up an element.
      final int startOffset = callback.getEditor().getCaretModel().getOffset() - key.length();
      final PsiElement element = startOffset >= 0 ? callback.getFile().findElementAt(startOffset) : null;
      return JSXHtmlContextType.isInContext(element);
    }
    return true;
  }

  @Override
  public boolean isMyContext(@NotNull PsiElement context, boolean wrapping) {
    // Accepts an element of this generator's own language, or whitespace directly under an
    // XmlElement in a JSX file.
    if (isMyLanguage(context.getLanguage()) ||
        context instanceof PsiWhiteSpace && context.getParent() instanceof XmlElement && DialectDetector.isJSX(context)) {
      // When wrapping a selection, any accepted element qualifies; otherwise it must also sit in
      // HTML text context.
      return wrapping || HtmlTextContextType.isInContext(context);
    }
    return false;
  }

  @Override
  public TemplateImpl createTemplateByKey(@NotNull final String key, final boolean forceSingleTag) {
    final StringBuilder template = new StringBuilder();
    template.append('<');
    template.append(key);
    // For example, a key that HtmlUtil reports as a single tag, or any key when forceSingleTag is
    // set, yields "<br/>". Otherwise "div" yields "<div>$END$</div>", where $END$ marks where the
    // caret lands after expansion.
    if (forceSingleTag || HtmlUtil.isSingleHtmlTagL(key)) {
      template.append("/>");
    }
    else {
      template.append(">$END$</").append(key).append('>');
    }
    // The generated markup is the template text; the other two constructor arguments are empty
    // strings.
    return new TemplateImpl("", template.toString(), "");
  }

  @NotNull
  @Override
  public EmmetParser createParser(List<ZenCodingToken> tokenSequence, CustomTemplateCallback callback,
                                  ZenCodingGenerator generator, boolean surroundWithTemplate) {
    return new JSXEmmetParser(tokenSequence, callback, generator, surroundWithTemplate);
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

  @Override
  public boolean isHtml(@NotNull CustomTemplateCallback callback) {
    // Always reports HTML, whatever the callback.
    return true;
  }

  /**
   * Settings page holding a single checkbox bound to JSXEmmetOptions.isEmmetEnabled.
   */
  private static class MyConfigurable implements SearchableConfigurable {
    private JBCheckBox myEnabledCheckBox = new JBCheckBox("Enable JSX Emmet");

    @NotNull
    @Override
    public String getId() {
      return "reference.idesettings.emmet.jsx";
    }

    @Nls
    @Override
    public String getDisplayName() {
      return "JSX";
    }

    @Nullable
    @Override
    public String getHelpTopic() {
      return getId();
    }

    @Nullable
    @Override
    public JComponent createComponent() {
      final JBPanel<JBPanel<?>> panel = new JBPanel<>(new BorderLayout());
      if (myEnabledCheckBox != null) panel.add(myEnabledCheckBox, BorderLayout.NORTH);
      return panel;
    }

    @Override
    public boolean isModified() {
      // Reports a change only while the checkbox exists and its state differs from the stored
      // option.
      return myEnabledCheckBox != null && myEnabledCheckBox.isSelected() != JSXEmmetOptions.getInstance().isEmmetEnabled();
    }

    @Override
    public void apply() throws ConfigurationException {
      if (myEnabledCheckBox != null) JSXEmmetOptions.getInstance().setEmmetEnabled(myEnabledCheckBox.isSelected());
    }

    @Override
    public void reset() {
      if (myEnabledCheckBox != null) myEnabledCheckBox.setSelected(JSXEmmetOptions.getInstance().isEmmetEnabled());
    }

    @Override
    public void disposeUIResources() {
      // After disposal the field is null. From then on isModified returns false, apply and reset
      // do nothing, and createComponent returns an empty panel.
      myEnabledCheckBox = null;
    }
  }
}
