/*
 * Supplies the naming settings for Spring Cloud bootstrap configuration files to the Spring Boot
 * config file machinery. One custom setting holds the value of spring.cloud.bootstrap.name and
 * defaults to bootstrap, and another holds custom file locations and defaults to empty. The
 * contributor applies only to autodetected bootstrap file sets, which it recognizes by their id
 * prefix, and only in modules where Spring Cloud Commons is present.
 */
package com.intellij.spring.boot.cloud.model.bootstrap;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.util.Key;
import com.intellij.spring.boot.cloud.library.SpringCloudLibraryUtil;
import com.intellij.spring.boot.model.SpringBootModelConfigFileNameContributor;
import com.intellij.spring.facet.SpringFileSet;
import com.intellij.spring.facet.beans.CustomSetting;

class SpringBootBootstrapConfigFileNameContributor extends SpringBootModelConfigFileNameContributor {

  private static final Key<CustomSetting.STRING> SPRING_CLOUD_BOOTSTRAP_CONFIG_NAME_CUSTOM_SETTING_ID = Key.create("spring_cloud_bootstrap_config_name");
  private static final Key<CustomSetting.STRING> SPRING_CLOUD_BOOTSTRAP_CONFIG_CUSTOM_FILES_ID = Key.create("spring_cloud_bootstrap_config_custom_files");

  private static final String CONFIG_FILE_KEY = "spring.cloud.bootstrap.name";

  private static final String BOOTSTRAP_CONFIG_NAME_DEFAULT = "bootstrap";

  SpringBootBootstrapConfigFileNameContributor() {
    // The first descriptor's label renders as "Spring Cloud: spring.cloud.bootstrap.name value",
    // and the presentation pairs the property key with the label shown for the files.
    super(new CustomSettingDescriptor(SPRING_CLOUD_BOOTSTRAP_CONFIG_NAME_CUSTOM_SETTING_ID,
                                      "Spring Cloud: " + String.format("%s value", CONFIG_FILE_KEY), BOOTSTRAP_CONFIG_NAME_DEFAULT),
          new CustomSettingDescriptor(SPRING_CLOUD_BOOTSTRAP_CONFIG_CUSTOM_FILES_ID,
                                      "Spring Cloud: custom bootstrap config files location(s)", ""),
          new CustomizationPresentation(CONFIG_FILE_KEY, "Bootstrap Configuration Files"));
  }

  @Override
  public boolean accept(SpringFileSet fileSet) {
    // Both tests are needed, so a file set that is not autodetected is rejected even when its id
    // starts with bootstrap_.
    return fileSet.isAutodetected() && fileSet.getId().startsWith(SpringBootBootstrapFileSet.BOOTSTRAP_ID_PREFIX);
  }

  @Override
  public boolean accept(Module module) {
    return SpringCloudLibraryUtil.hasSpringCloudCommons(module);
  }

}
