/*
 * Binds one merge-imports check box to a dialect's code-style settings and wraps it in a
 * code-style tab. The constructor builds the option group through fillGeneralPanel. After that,
 * reset, isModified and apply all read or write the custom settings object found by the class
 * given at construction. The static factory makes a tab whose callbacks all delegate to one panel
 * instance.
 */
package com.intellij.lang.javascript.formatter;

import com.intellij.application.options.CodeStyleAbstractPanel;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.settings.JSApplicationSettings;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.highlighter.EditorHighlighter;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.ui.OptionGroup;
import com.intellij.ui.components.JBCheckBox;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The import options of a code-style page, stored in the dialect's JSCodeStyleSettings class. Each option is
 * tri-state: GLOBAL defers to the application-wide value, and a choice equal to that value is stored as GLOBAL.
 */
public class ES6CodeStyleImportsPanel {
  /**
   * Fetched once per panel. apply compares the check box against its merge-imports value to decide
   * whether to store GLOBAL.
   */
  protected final JSApplicationSettings appSettings = JSApplicationSettings.getInstance();
  private final Class<? extends JSCodeStyleSettings> mySettingsClass;
  private JBCheckBox myMergeImports;
  private final JPanel myPanel;

  public ES6CodeStyleImportsPanel(@NotNull Class<? extends JSCodeStyleSettings> settingsClass) {
    mySettingsClass = settingsClass;
    OptionGroup group = new OptionGroup(JSBundle.message("js.import.options.group"));
    // Called from the constructor before the panel is created, so options added by an override
    // become part of myPanel. An override runs before the subclass's own field initializers, so it
    // must not rely on them.
    fillGeneralPanel(group);
    myPanel = group.createPanel();
  }

  /** Adds the options of the general group; subclasses add theirs after these. */
  protected void fillGeneralPanel(@NotNull OptionGroup group) {
    myMergeImports = new JBCheckBox(JSBundle.message("js.import.options.merge.members"));
    group.add(myMergeImports);
  }

  protected JSCodeStyleSettings getCustomJSSettings(@NotNull CodeStyleSettings settings) {
    // Each dialect keeps its own custom settings object, looked up by the class given at
    // construction.
    return settings.getCustomSettings(mySettingsClass);
  }

  public boolean isModified(@NotNull CodeStyleSettings commonSettings) {
    return getCustomJSSettings(commonSettings).isMergeImports() != myMergeImports.isSelected();
  }

  public void reset(@NotNull CodeStyleSettings commonSettings) {
    myMergeImports.setSelected(getCustomJSSettings(commonSettings).isMergeImports());
  }

  public void apply(@NotNull CodeStyleSettings commonSettings) {
    final JSCodeStyleSettings jsSettings = getCustomJSSettings(commonSettings);
    final boolean value = myMergeImports.isSelected();
    // Example: with the application value true, ticking the box stores GLOBAL, so the dialect
    // follows later application-wide changes. Unticking stores an explicit false through
    // setMergeImports.
    if (appSettings.isMergeImports() == value) {
      jsSettings.IMPORT_MERGE_MEMBERS = JSCodeStyleSettings.BooleanWithGlobalOption.GLOBAL;
    }
    else {
      jsSettings.setMergeImports(value);
    }
  }

  /** The imports tab of a code-style page for the file type's language, showing the panel. */
  @NotNull
  public static CodeStyleAbstractPanel getImportsCodeStylePanel(@NotNull CodeStyleSettings settings,
                                                                @NotNull FileType fileType,
                                                                @NotNull ES6CodeStyleImportsPanel panel) {
    // A file type without a language gives a null language. No highlighter and no preview text are
    // supplied, and every settings callback goes to the given panel.
    return new CodeStyleAbstractPanel(fileType instanceof LanguageFileType ? ((LanguageFileType)fileType).getLanguage() : null,
                                      null, settings) {
      @Override
      protected EditorHighlighter createHighlighter(@NotNull EditorColorsScheme scheme) {
        return null;
      }

      @Override
      protected String getTabTitle() {
        return JSBundle.message("js.import.options.tab.name");
      }

      @Override
      protected String getPreviewText() {
        return null;
      }

      @Override
      public void apply(CodeStyleSettings settings) {
        panel.apply(settings);
      }

      @Override
      public boolean isModified(CodeStyleSettings settings) {
        return panel.isModified(settings);
      }

      @Override
      public @Nullable JComponent getPanel() {
        // The anonymous class sits inside ES6CodeStyleImportsPanel, so it can read the private
        // field directly.
        return panel.myPanel;
      }

      @Override
      protected void resetImpl(CodeStyleSettings settings) {
        panel.reset(settings);
      }
    };
  }
}
