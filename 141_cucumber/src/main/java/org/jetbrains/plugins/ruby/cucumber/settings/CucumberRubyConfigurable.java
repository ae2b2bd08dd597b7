/*
 * Settings page for the list of gems whose step definitions are imported. It builds its panel
 * lazily, fills it from the CucumberRubySettings service, reports a change when the panel list
 * differs from the stored one, and writes the panel list back on apply. Each method that touches
 * the panel does nothing, or returns false, until createComponent has built it.
 */
package org.jetbrains.plugins.ruby.cucumber.settings;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SearchableConfigurable;

import java.util.ArrayList;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.cucumber.CucumberRubyBundle;
import org.jetbrains.plugins.ruby.cucumber.settings.ui.CucumberRubySettingsPanelImpl;

public class CucumberRubyConfigurable implements SearchableConfigurable, Configurable.NoScroll {

  private CucumberRubySettingsPanelImpl myPanel;

  @NotNull
  public String getId() {
    return "ruby.cucumber.id";
  }

  @Nls
  public String getDisplayName() {
    return CucumberRubyBundle.message("cucumber.ruby.configurable.name");
  }

  @Nullable
  public String getHelpTopic() {
    return "reference.settings.project.settings.cucumber.ruby";
  }

  @Nullable
  public JComponent createComponent() {
    // Built only once. The reset right after creation loads the stored gems into the new panel,
    // because reset does nothing while myPanel is null.
    if (null == myPanel){
      myPanel = new CucumberRubySettingsPanelImpl();
      reset();
    }
    return myPanel.getPanel();
  }

  /**
   * The page edits the gems whose step definitions are imported (CucumberRubySettings).
   */
  public boolean isModified() {
    return myPanel != null && !myPanel.getGems().equals(CucumberRubySettings.getInstance().getGemsToImportStepDefs());
  }

  public void apply() throws ConfigurationException {
    // Stores a new ArrayList of the panel's gems, so the settings do not hold the list object the
    // panel returned.
    if (myPanel != null) CucumberRubySettings.getInstance().myGemsToImportStepDefs = new ArrayList<String>(myPanel.getGems());
  }

  public void reset() {
    if (myPanel != null) myPanel.setGems(CucumberRubySettings.getInstance().getGemsToImportStepDefs());
  }
}
