// Stand-in for the host: the part of the build-process model loader that hands a project's configuration files and its
// modules' files to the plug-ins' serializers.
package org.jetbrains.jps.model.serialization;

import com.intellij.openapi.util.JDOMUtil;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.jps.model.JpsProject;
import org.jetbrains.jps.model.java.JpsJavaExtensionService;
import org.jetbrains.jps.model.module.JpsModule;
import org.jetbrains.jps.model.serialization.facet.JpsFacetConfigurationSerializer;

import java.io.File;
import java.io.IOException;

public final class JpsProjectLoader {
  private JpsProjectLoader() {
  }

  /**
   * Reads the Java compiler the project's compiler.xml names (its "CompilerConfiguration" component's DEFAULT_COMPILER option),
   * then each serializer's component from its file in the project's configuration directory, where the file holds it.
   */
  public static void loadProjectExtensions(@NotNull JpsProject project, @NotNull File configDir) throws IOException, JDOMException {
    File compilerXml = new File(configDir, "compiler.xml");
    Element compiler = compilerXml.isFile() ? findComponent(JDOMUtil.load(compilerXml), "CompilerConfiguration") : null;
    if (compiler != null) {
      for (Object child : compiler.getChildren("option")) {
        Element option = (Element)child;
        String value = option.getAttributeValue("value");
        if ("DEFAULT_COMPILER".equals(option.getAttributeValue("name")) && value != null) {
          JpsJavaExtensionService.getInstance().getOrCreateCompilerConfiguration(project).setJavaCompilerId(value);
        }
      }
    }
    for (JpsModelSerializerExtension extension : JpsModelSerializerExtension.getExtensions()) {
      for (JpsProjectExtensionSerializer serializer : extension.getProjectExtensionSerializers()) {
        File file = new File(configDir, serializer.getConfigFileName());
        Element component = file.isFile() ? findComponent(JDOMUtil.load(file), serializer.getComponentName()) : null;
        if (component != null) serializer.loadExtension(project, component);
      }
    }
  }

  /** Reads the configuration of each facet of the module file (its "FacetManager" component) that a serializer knows. */
  public static void loadFacets(@NotNull JpsProject project, @NotNull JpsModule module, @NotNull File moduleFile) throws IOException, JDOMException {
    Element facets = findComponent(JDOMUtil.load(moduleFile), "FacetManager");
    if (facets == null) return;
    for (Object child : facets.getChildren("facet")) {
      Element facet = (Element)child;
      Element configuration = facet.getChild("configuration");
      for (JpsModelSerializerExtension extension : JpsModelSerializerExtension.getExtensions()) {
        for (JpsFacetConfigurationSerializer<?> serializer : extension.getFacetConfigurationSerializers()) {
          if (serializer.getFacetTypeId().equals(facet.getAttributeValue("type"))) {
            serializer.loadFacetExtension(configuration != null ? configuration : new Element("configuration"),
                                          String.valueOf(facet.getAttributeValue("name")), project, module);
          }
        }
      }
    }
  }

  private static Element findComponent(@NotNull Element root, @NotNull String name) {
    for (Object child : root.getChildren("component")) {
      if (name.equals(((Element)child).getAttributeValue("name"))) return (Element)child;
    }
    return null;
  }
}
