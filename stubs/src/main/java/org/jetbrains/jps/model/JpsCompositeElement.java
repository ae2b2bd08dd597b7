// Stand-in for the host: a model element with children.
package org.jetbrains.jps.model;

import org.jetbrains.annotations.NotNull;

public interface JpsCompositeElement extends JpsElement {
  @NotNull JpsElementContainer getContainer();
}
