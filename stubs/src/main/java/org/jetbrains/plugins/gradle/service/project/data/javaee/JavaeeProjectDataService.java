// Stand-in for the host: the base of the Gradle import of Java EE modules (facets and artifacts); nothing is imported here.
package org.jetbrains.plugins.gradle.service.project.data.javaee;

import com.intellij.facet.Facet;
import com.intellij.javaee.facet.JavaeeFacetType;
import com.intellij.openapi.externalSystem.model.DataNode;
import com.intellij.openapi.externalSystem.model.Key;
import com.intellij.openapi.externalSystem.model.project.ModuleData;
import com.intellij.openapi.externalSystem.model.project.ProjectData;
import com.intellij.openapi.externalSystem.service.project.IdeModifiableModelsProvider;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.packaging.artifacts.ArtifactType;
import com.intellij.packaging.artifacts.ModifiableArtifact;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.gradle.model.data.War;

import java.util.Collection;

public abstract class JavaeeProjectDataService<E, F extends Facet, C, T extends JavaeeFacetType<F, C>> {
  private final JavaeeFacetType<F, C> myFacetType;

  protected JavaeeProjectDataService(JavaeeFacetType<F, C> facetType) {
    myFacetType = facetType;
  }

  public abstract @NotNull Key<E> getTargetDataKey();

  /**
   * The empty body means this class never calls the abstract hooks below, whereas the host's
   * import calls them for the imported module data.
   */
  public void importData(@NotNull Collection<DataNode<E>> toImport, @Nullable ProjectData projectData, @NotNull Project project,
                         @NotNull IdeModifiableModelsProvider modelsProvider) {
  }

  protected abstract void configureJavaeeModule(@NotNull ModuleData moduleData, @NotNull E javaeeData,
                                                @NotNull IdeModifiableModelsProvider modelsProvider);

  protected abstract ArtifactType getArtifactType(boolean exploded);

  protected abstract Collection<String> resolveArtifactNames(@NotNull ModuleData moduleData, @NotNull E data);

  @SuppressWarnings("unchecked")
  protected T getJavaeeFacetType() {
    return (T)myFacetType;
  }

  protected String getFacetNamePrefix(T facetType) {
    return "";
  }

  protected static String adjustName(String prefix, String name) {
    return prefix + name;
  }

  protected String resolveArtifactName(ModuleData moduleData, String name, boolean exploded) {
    return name;
  }

  protected ModifiableArtifact prepareArtifact(IdeModifiableModelsProvider modelsProvider, Module module, String artifactName, War war,
                                               ArtifactType artifactType) {
    return null;
  }

  protected String formatModuleArchiveFileName(ModuleData moduleData) {
    return "";
  }
}
