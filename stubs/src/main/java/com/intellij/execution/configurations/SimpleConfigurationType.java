// Stand-in for the host: a run configuration type that is its own single factory.
package com.intellij.execution.configurations;

import com.intellij.openapi.util.NotNullLazyValue;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public abstract class SimpleConfigurationType extends ConfigurationFactory implements ConfigurationType {
  private final String myId;
  private final String myName;
  private final String myDescription;
  private final NotNullLazyValue<? extends Icon> myIcon;

  protected SimpleConfigurationType(@NotNull String id, @NotNull String name, @Nullable String description,
                                    @NotNull NotNullLazyValue<? extends Icon> icon) {
    super(null);
    myId = id;
    myName = name;
    myDescription = description != null ? description : name;
    myIcon = icon;
  }

  @Override
  public @NotNull ConfigurationType getType() {
    return this;
  }

  @Override
  public ConfigurationFactory[] getConfigurationFactories() {
    return new ConfigurationFactory[]{this};
  }

  @Override
  public @NotNull String getId() {
    return myId;
  }

  @Override
  public String getDisplayName() {
    return myName;
  }

  @Override
  public String getConfigurationTypeDescription() {
    return myDescription;
  }

  @Override
  public Icon getIcon() {
    return myIcon.getValue();
  }
}
