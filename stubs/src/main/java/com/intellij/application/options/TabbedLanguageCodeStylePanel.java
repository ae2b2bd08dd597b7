// Stand-in for the host: a language's code-style page made of tabs; each change is handed to every tab.
// The host's own tabs (indents, spaces, wrapping, ...) are not made here.
package com.intellij.application.options;

import com.intellij.lang.Language;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.highlighter.EditorHighlighter;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import java.util.ArrayList;
import java.util.List;

public abstract class TabbedLanguageCodeStylePanel extends CodeStyleAbstractPanel {
  private final List<CodeStyleAbstractPanel> myTabs = new ArrayList<>();

  protected TabbedLanguageCodeStylePanel(@Nullable Language language, @Nullable CodeStyleSettings currentSettings,
                                         @NotNull CodeStyleSettings settings) {
    super(language, currentSettings, settings);
    initTabs(settings);
  }

  /** Adds the page's tabs; called once, from the constructor. */
  protected void initTabs(CodeStyleSettings settings) {
  }

  protected void addTab(@NotNull CodeStyleAbstractPanel tab) {
    myTabs.add(tab);
  }

  @Override
  protected EditorHighlighter createHighlighter(@NotNull EditorColorsScheme scheme) {
    return null;
  }

  @Override
  protected String getPreviewText() {
    return null;
  }

  @Override
  public void apply(CodeStyleSettings settings) {
    for (CodeStyleAbstractPanel tab : myTabs) tab.apply(settings);
  }

  @Override
  public boolean isModified(CodeStyleSettings settings) {
    for (CodeStyleAbstractPanel tab : myTabs) {
      if (tab.isModified(settings)) return true;
    }
    return false;
  }

  /**
   * Each call here builds a new tab pane from the tabs' current panels and skips a tab whose panel
   * is null, whereas the host's panel keeps one pane; Swing moves a component into the newest
   * pane, so an earlier pane loses it.
   */
  @Override
  public @Nullable JComponent getPanel() {
    JTabbedPane tabs = new JTabbedPane();
    for (CodeStyleAbstractPanel tab : myTabs) {
      JComponent panel = tab.getPanel();
      if (panel != null) tabs.addTab(tab.getTabTitle(), panel);
    }
    return tabs;
  }

  @Override
  protected void resetImpl(CodeStyleSettings settings) {
    for (CodeStyleAbstractPanel tab : myTabs) tab.reset(settings);
  }
}
