// Stand-in for the host: the project in the build-process model.
package org.jetbrains.jps.model;

import org.jetbrains.annotations.NotNull;

public interface JpsProject extends JpsCompositeElement {
  default @NotNull String getName() {
    return "project";
  }

  default @org.jetbrains.annotations.NotNull java.util.List<org.jetbrains.jps.model.module.JpsModule> getModules() {
    return java.util.List.of();
  }

  default @org.jetbrains.annotations.NotNull java.util.List<org.jetbrains.jps.model.library.JpsLibrary> getLibraries() {
    return java.util.List.of();
  }

  /** The model the project belongs to. */
  default @NotNull JpsModel getModel() {
    return () -> new JpsGlobal() {
    };
  }
}
