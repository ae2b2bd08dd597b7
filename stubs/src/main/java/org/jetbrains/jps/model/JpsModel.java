// Stand-in for the host: the build-process model, which holds the project and the application-level settings.
package org.jetbrains.jps.model;

import org.jetbrains.annotations.NotNull;

public interface JpsModel {
  @NotNull JpsGlobal getGlobal();
}
