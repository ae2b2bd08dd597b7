// Stand-in for the host: the REST plug-in's model of resources in a project (an index; empty here).
package com.intellij.ws.rest.model.jam;

import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;
import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.List;

public class RSJamModel {
  private static final RSJamModel ourModel = new RSJamModel();

  public static @NotNull RSJamModel getModel(@NotNull Project project) {
    return ourModel;
  }

  public @NotNull List<RSJamPsiMethodPath> getPsiMethodPaths(@NotNull GlobalSearchScope scope) {
    return Collections.emptyList();
  }
}
