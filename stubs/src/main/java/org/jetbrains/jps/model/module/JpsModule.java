// Stand-in for the host: a module in the build-process model.
package org.jetbrains.jps.model.module;

import org.jetbrains.jps.model.JpsCompositeElement;
import org.jetbrains.annotations.NotNull;

public interface JpsModule extends JpsCompositeElement {
  @NotNull String getName();

  @NotNull JpsModuleType<?> getModuleType();
}
