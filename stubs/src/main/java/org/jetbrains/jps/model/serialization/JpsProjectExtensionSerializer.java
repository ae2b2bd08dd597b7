// Stand-in for the host: reads one settings component of a project's configuration file into the build-process model.
package org.jetbrains.jps.model.serialization;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.jps.model.JpsProject;

public abstract class JpsProjectExtensionSerializer {
  private final String myConfigFileName;
  private final String myComponentName;

  protected JpsProjectExtensionSerializer(@NotNull String configFileName, @NotNull String componentName) {
    myConfigFileName = configFileName;
    myComponentName = componentName;
  }

  public @NotNull String getConfigFileName() {
    return myConfigFileName;
  }

  public @NotNull String getComponentName() {
    return myComponentName;
  }

  public abstract void loadExtension(@NotNull JpsProject project, @NotNull Element componentTag);
}
