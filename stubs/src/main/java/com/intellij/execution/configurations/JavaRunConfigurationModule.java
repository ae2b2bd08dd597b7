// Stand-in for the host: the module of a Java run configuration (finds no classes here).
package com.intellij.execution.configurations;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.search.GlobalSearchScope;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.Collections;

public class JavaRunConfigurationModule extends RunConfigurationModule {
  public JavaRunConfigurationModule(@NotNull Project project, boolean classesInLibraries) {
    super(project);
  }

  public static @NotNull Collection<Module> getModulesForClass(@NotNull Project project, @Nullable String className) {
    return Collections.emptyList();
  }

  /**
   * This stub always gives null, unlike the host, which looks the class up in the module's scope,
   * so checkModuleAndClassName fails here for every non-empty name.
   */
  public @Nullable PsiClass findClass(@Nullable String qualifiedName) {
    return null;
  }

  public @NotNull PsiClass checkModuleAndClassName(@Nullable String className, @NotNull String expectedClassMessage)
    throws RuntimeConfigurationException {
    if (className == null || className.isEmpty()) throw new RuntimeConfigurationError(expectedClassMessage);
    PsiClass psiClass = findClass(className);
    if (psiClass == null) throw new RuntimeConfigurationError("Class '" + className + "' not found in module");
    return psiClass;
  }

  public @NotNull GlobalSearchScope getSearchScope() {
    return GlobalSearchScope.allScope(getProject());
  }
}
