/*
 * Exposes one shared instance through getInstance and reports CUCUMBER_RUN_CONFIG_SETTINGS_ID as
 * its ID; all other behaviour is inherited from BaseCucumberRunConfigurationExternalizer.
 */
package org.jetbrains.plugins.ruby.cucumber.run;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class CucumberRunConfigurationExternalizer extends BaseCucumberRunConfigurationExternalizer {
  @NonNls public static final String CUCUMBER_RUN_CONFIG_SETTINGS_ID = "CUCUMBER_RUN_CONFIG_SETTINGS_ID";

  private final static BaseCucumberRunConfigurationExternalizer myInstance = new CucumberRunConfigurationExternalizer();

  public static BaseCucumberRunConfigurationExternalizer getInstance() {
    return myInstance;
  }

  @NotNull
  public String getID() {
    return CUCUMBER_RUN_CONFIG_SETTINGS_ID;
  }
}
