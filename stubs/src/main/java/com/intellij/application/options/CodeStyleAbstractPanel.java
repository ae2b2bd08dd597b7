// Stand-in for the host: one tab of a language's code-style settings page, with a preview of sample code.
// No editor is made here, so the preview panel stays empty.
package com.intellij.application.options;

import com.intellij.lang.Language;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.highlighter.EditorHighlighter;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;
import javax.swing.JPanel;
import java.awt.Component;
import java.util.HashSet;
import java.util.Set;

public abstract class CodeStyleAbstractPanel {
  private final @Nullable Language myDefaultLanguage;

  protected CodeStyleAbstractPanel(@Nullable Language defaultLanguage, @Nullable CodeStyleSettings currentSettings,
                                   @NotNull CodeStyleSettings settings) {
    myDefaultLanguage = defaultLanguage;
  }

  public @Nullable Language getDefaultLanguage() {
    return myDefaultLanguage;
  }

  protected void installPreviewPanel(@NotNull JPanel previewPanel) {
  }

  protected void addPanelToWatch(@NotNull Component component) {
  }

  protected void somethingChanged() {
  }

  protected abstract EditorHighlighter createHighlighter(@NotNull EditorColorsScheme scheme);

  protected int getRightMargin() {
    return -1;
  }

  protected String getTabTitle() {
    return "Other";
  }

  protected abstract String getPreviewText();

  public abstract void apply(CodeStyleSettings settings);

  public abstract boolean isModified(CodeStyleSettings settings);

  public abstract @Nullable JComponent getPanel();

  protected abstract void resetImpl(CodeStyleSettings settings);

  public final void reset(@NotNull CodeStyleSettings settings) {
    resetImpl(settings);
  }

  /** The option texts the settings search finds on this tab. */
  public @NotNull Set<String> processListOptions() {
    return new HashSet<>();
  }
}
