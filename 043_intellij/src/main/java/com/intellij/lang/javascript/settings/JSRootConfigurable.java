/*
 * Connects the JavaScript settings page to the project's stored settings. It builds a
 * JSRootConfigurationPanel on demand, copies the stored values into it on reset, compares the two
 * on isModified and writes the panel's values back on apply. Three values move between
 * JSRootConfiguration and the panel's controls: the language level, the prefer-strict flag and the
 * weaker completion type guess. reset, isModified and apply all read myMainPanel, which only
 * getMainPanel sets, so createComponent must run before them and again after disposeUIResources
 * clears the panel.
 */
package com.intellij.lang.javascript.settings;

import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.dialects.JSLanguageLevel;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.project.Project;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class JSRootConfigurable implements SearchableConfigurable, Configurable.NoScroll {
  private final Project myProject;
  /**
   * Null until getMainPanel builds it, and null again after disposeUIResources; the other UI
   * methods dereference it directly.
   */
  private JSRootConfigurationPanel myMainPanel;
  private final JSRootConfiguration myRootConfiguration;

  public JSRootConfigurable(@NotNull Project project) {
    myProject = project;
    myRootConfiguration = JSRootConfiguration.getInstance(project);
  }

  @Override
  @Nls
  public String getDisplayName() {
    return JSBundle.message("settings.javascript.root.configurable.name");
  }

  public String getHelpTopic() {
    return getId();
  }

  public JComponent createComponent() {
    return getMainPanel();
  }

  public boolean isModified() {
    final String storedLanguageLevel = myRootConfiguration.loadLanguageLevelId();
    final String panelLanguageLevel = myMainPanel.getLanguageLevel().getId();

    // A stored id of null counts as the default level. So with nothing stored and the default
    // chosen in the panel, the first clause is false; otherwise any difference in the level id or
    // in either checkbox reports a change.
    return storedLanguageLevel == null && !panelLanguageLevel.equals(JSLanguageLevel.DEFAULT.getId()) ||
           storedLanguageLevel != null && !panelLanguageLevel.equals(storedLanguageLevel) ||
           myRootConfiguration.getPreferStrict() != myMainPanel.isPreferStrict() ||
           myRootConfiguration.isWeakerCompletionTypeGuess() != myMainPanel.getWeakerCompletionTypeGuess();
  }

  public void apply() throws ConfigurationException {
    final JSLanguageLevel newLanguageLevel = myMainPanel.getLanguageLevel();
    // Uses the progress variant, which may also reparse the project's JavaScript files when the
    // level moves between groups.
    myRootConfiguration.storeLanguageLevelWithProgress(newLanguageLevel);
    myRootConfiguration.storePreferStrict(myMainPanel.isPreferStrict());
    myRootConfiguration.storeWeakerCompletionTypeGuess(myMainPanel.getWeakerCompletionTypeGuess());
  }

  public void reset() {
    String storedLanguageLevel = myRootConfiguration.loadLanguageLevelId();
    if (storedLanguageLevel == null) {
      // Nothing stored means the default level, which matches how isModified treats a null id.
      storedLanguageLevel = JSLanguageLevel.DEFAULT.getId();
    }
    myMainPanel.setLanguageLevel(JSLanguageLevel.ofId(storedLanguageLevel));
    final boolean preferStrict = myRootConfiguration.getPreferStrict();
    myMainPanel.setPreferStrict(preferStrict);
    final boolean simplerCompletion = myRootConfiguration.isWeakerCompletionTypeGuess();
    myMainPanel.setWeakerCompletionTypeGuess(simplerCompletion);
  }

  public void disposeUIResources() {
    myMainPanel = null;
  }

  @NotNull
  public JPanel getMainPanel() {
    // Built once and reused until disposeUIResources drops it.
    if (myMainPanel == null) {
      myMainPanel = new JSRootConfigurationPanel();
    }
    return myMainPanel.getPanel();
  }

  @Override
  @NotNull
  public String getId() {
    return "Settings.JavaScript";
  }

  public Runnable enableSearch(String option) {
    // Returning null means no extra action runs when a search selects an option on this page.
    return null;
  }
}
