// Stand-in for the host: reads the configuration of one facet type of a module file into the module's build-process model.
package org.jetbrains.jps.model.serialization.facet;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.jps.model.JpsElement;
import org.jetbrains.jps.model.JpsElementChildRole;
import org.jetbrains.jps.model.JpsProject;
import org.jetbrains.jps.model.module.JpsModule;

public abstract class JpsFacetConfigurationSerializer<E extends JpsElement> {
  private final JpsElementChildRole<E> myRole;
  private final String myFacetTypeId;

  protected JpsFacetConfigurationSerializer(@NotNull JpsElementChildRole<E> role, @NotNull String facetTypeId) {
    myRole = role;
    myFacetTypeId = facetTypeId;
  }

  public @NotNull String getFacetTypeId() {
    return myFacetTypeId;
  }

  /** Reads the facet's configuration and keeps it in the module under the serializer's role. */
  public void loadFacetExtension(@NotNull Element facetConfigurationElement, @NotNull String name, @NotNull JpsProject project,
                            @NotNull JpsModule module) {
    module.getContainer().setChild(myRole, loadExtension(facetConfigurationElement, name, project, module));
  }

  protected abstract @NotNull E loadExtension(@NotNull Element facetConfigurationElement, @NotNull String name,
                                              @NotNull JpsProject project, @NotNull JpsModule module);
}
