// Stand-in for the host: the Spring Boot plug-in's extension that names a file set's configuration files and their custom settings.
package com.intellij.spring.boot.model;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.util.Key;
import com.intellij.spring.facet.SpringFileSet;
import com.intellij.spring.facet.beans.CustomSetting;
import org.jetbrains.annotations.NotNull;

public abstract class SpringBootModelConfigFileNameContributor {
  public static final ExtensionPointName<SpringBootModelConfigFileNameContributor> EP_NAME =
    ExtensionPointName.create("com.intellij.spring.boot.modelConfigFileNameContributor");

  private final CustomSettingDescriptor myNameDescriptor;
  private final CustomSettingDescriptor myFilesDescriptor;
  private final CustomizationPresentation myPresentation;

  protected SpringBootModelConfigFileNameContributor(@NotNull CustomSettingDescriptor nameDescriptor,
                                                     @NotNull CustomSettingDescriptor filesDescriptor,
                                                     @NotNull CustomizationPresentation presentation) {
    myNameDescriptor = nameDescriptor;
    myFilesDescriptor = filesDescriptor;
    myPresentation = presentation;
  }

  public abstract boolean accept(SpringFileSet fileSet);

  public abstract boolean accept(Module module);

  public static class CustomSettingDescriptor {
    public final Key<CustomSetting.STRING> key;
    public final String description;
    public final String defaultValue;

    public CustomSettingDescriptor(@NotNull Key<CustomSetting.STRING> key, @NotNull String description, @NotNull String defaultValue) {
      this.key = key;
      this.description = description;
      this.defaultValue = defaultValue;
    }
  }

  public static class CustomizationPresentation {
    public final String configFileKey;
    public final String presentableText;

    public CustomizationPresentation(@NotNull String configFileKey, @NotNull String presentableText) {
      this.configFileKey = configFileKey;
      this.presentableText = presentableText;
    }
  }
}
