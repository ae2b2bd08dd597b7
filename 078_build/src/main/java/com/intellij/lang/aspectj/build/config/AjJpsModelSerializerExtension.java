/*
 * Each serializer first lets XmlSerializer fill the simple fields of the settings object from the
 * stored element, then reads the aspect path by hand, and then hands the result to the model. The
 * project serializer puts it into the project container, and the facet serializer returns it
 * wrapped together with its project. The getSettings methods of the two Jps wrappers later attach
 * that project to every entry so that entry names can resolve.
 */
package com.intellij.lang.aspectj.build.config;

import com.intellij.util.xmlb.XmlSerializer;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.jps.model.JpsProject;
import org.jetbrains.jps.model.module.JpsModule;
import org.jetbrains.jps.model.serialization.JpsModelSerializerExtension;
import org.jetbrains.jps.model.serialization.JpsProjectExtensionSerializer;
import org.jetbrains.jps.model.serialization.facet.JpsFacetConfigurationSerializer;

import java.util.List;

/**
 * Reads the AspectJ settings into the build-process model: the project's ajc settings from the "AjcSettings" component
 * of compiler.xml, and a module's settings from its AspectJ facet, both in the form their IDE components store.
 */
public class AjJpsModelSerializerExtension extends JpsModelSerializerExtension {
  @Override
  public @NotNull List<? extends JpsProjectExtensionSerializer> getProjectExtensionSerializers() {
    return List.of(new JpsProjectExtensionSerializer("compiler.xml", "AjcSettings") {
      @Override
      public void loadExtension(@NotNull JpsProject project, @NotNull Element componentTag) {
        AjCompilerSettings settings = new AjCompilerSettings();
        XmlSerializer.deserializeInto(settings, componentTag);
        readAspectPath(componentTag, settings.aspectPath);
        // Stored under ROLE, the key that AjJpsCompilerSettings.getSettings reads.
        project.getContainer().setChild(AjJpsCompilerSettings.ROLE, new AjJpsCompilerSettings(settings));
      }
    });
  }

  @Override
  public @NotNull List<? extends JpsFacetConfigurationSerializer<?>> getFacetConfigurationSerializers() {
    return List.of(new JpsFacetConfigurationSerializer<AjJpsModuleSettings>(AjJpsModuleSettings.ROLE, "AspectJ") {
      @Override
      protected @NotNull AjJpsModuleSettings loadExtension(@NotNull Element facetConfigurationElement, @NotNull String name,
                                                           @NotNull JpsProject project, @NotNull JpsModule module) {
        AjModuleSettings settings = new AjModuleSettings();
        XmlSerializer.deserializeInto(settings, facetConfigurationElement);
        readAspectPath(facetConfigurationElement, settings.aspectPath);
        // The project is kept so that AjJpsModuleSettings.getSettings can point the entries at it.
        return new AjJpsModuleSettings(settings, project);
      }
    });
  }

  /** The entries of the "aspectPath" option's list, each an element named after its entry class with a "name" option. */
  private static void readAspectPath(@NotNull Element element, @NotNull List<AjPathEntries.Entry> aspectPath) {
    for (Object option : element.getChildren("option")) {
      // Options with another name, or with no list child, give null and are skipped; several
      // aspectPath options would all be appended in order.
      Element list = "aspectPath".equals(((Element)option).getAttributeValue("name")) ? ((Element)option).getChild("list") : null;
      if (list == null) continue;
      for (Object child : list.getChildren()) {
        String kind = ((Element)child).getName();
        // The concrete class comes from the element name: a ModuleEntry element gives a
        // ModuleEntry.
        AjPathEntries.Entry entry = "AppLibraryEntry".equals(kind) ? new AjPathEntries.AppLibraryEntry()
                                    : "ProjectLibraryEntry".equals(kind) ? new AjPathEntries.ProjectLibraryEntry()
                                    : "ModuleEntry".equals(kind) ? new AjPathEntries.ModuleEntry() : null;
        // Unknown element names are dropped without error.
        if (entry == null) continue;
        // Fills the entry from the child's options; its project stays unset until a getSettings
        // call.
        XmlSerializer.deserializeInto(entry, (Element)child);
        aspectPath.add(entry);
      }
    }
  }
}
