// Stand-in for the host: hands out the Spring models of a project (the stand-in host has none).
package com.intellij.spring;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.spring.contexts.model.SpringModel;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.Set;

/**
 * Gives null, empty sets or SpringModel.UNKNOWN for any file or module; the plug-in builds them
 * from project configuration.
 */
public class SpringManager {
  public static @NotNull SpringManager getInstance(@NotNull Project project) {
    return project.getService(SpringManager.class);
  }

  public @Nullable CommonSpringModel getLocalSpringModel(@NotNull com.intellij.psi.xml.XmlFile file) {
    return null;
  }

  public @Nullable SpringModel getSpringModelByFile(@NotNull PsiFile file) {
    return null;
  }

  public @NotNull Set<SpringModel> getAllModels(@NotNull Module module) {
    return Collections.emptySet();
  }

  public @NotNull Set<SpringModel> getAllModelsWithoutDependencies(@NotNull Module module) {
    return Collections.emptySet();
  }

  public @NotNull SpringModel getCombinedModel(@NotNull Module module) {
    return SpringModel.UNKNOWN;
  }
}
