// Stand-in for the host: the usual base of a run configuration type (its id, name, description, icon and factories).
package com.intellij.execution.configurations;

import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;
import java.util.ArrayList;
import java.util.List;

public abstract class ConfigurationTypeBase implements ConfigurationType {
  private final String myId;
  private final String myDisplayName;
  private final String myDescription;
  private final Icon myIcon;
  private final List<ConfigurationFactory> myFactories = new ArrayList<>();

  protected ConfigurationTypeBase(@NotNull String id, String displayName, String description, Icon icon) {
    myId = id;
    myDisplayName = displayName;
    myDescription = description;
    myIcon = icon;
  }

  protected void addFactory(@NotNull ConfigurationFactory factory) {
    myFactories.add(factory);
  }

  @Override
  public ConfigurationFactory[] getConfigurationFactories() {
    return myFactories.toArray(new ConfigurationFactory[0]);
  }

  @Override
  public String getDisplayName() {
    return myDisplayName;
  }

  @Override
  public String getConfigurationTypeDescription() {
    return myDescription;
  }

  @Override
  public Icon getIcon() {
    return myIcon;
  }

  @Override
  public @NotNull String getId() {
    return myId;
  }
}
