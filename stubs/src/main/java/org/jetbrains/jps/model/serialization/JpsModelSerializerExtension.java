// Stand-in for the host: a plug-in's readers of its settings into the build-process model, found through the services
// entries on the class path.
package org.jetbrains.jps.model.serialization;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.jps.model.serialization.facet.JpsFacetConfigurationSerializer;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

public abstract class JpsModelSerializerExtension {
  public static @NotNull List<JpsModelSerializerExtension> getExtensions() {
    List<JpsModelSerializerExtension> result = new ArrayList<>();
    ServiceLoader.load(JpsModelSerializerExtension.class, JpsModelSerializerExtension.class.getClassLoader()).forEach(result::add);
    return result;
  }

  public @NotNull List<? extends JpsProjectExtensionSerializer> getProjectExtensionSerializers() {
    return List.of();
  }

  public @NotNull List<? extends JpsFacetConfigurationSerializer<?>> getFacetConfigurationSerializers() {
    return List.of();
  }
}
