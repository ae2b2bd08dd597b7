// Stand-in for the host: the Ruby plug-in's model of a Rails application (a module's app is the project's RailsApp service; its only root is
// the config folder of the project's directory).
package org.jetbrains.plugins.ruby.rails.model;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

public class RailsApp {
  private final @Nullable com.intellij.openapi.project.Project myProject;

  /** The app of the project: the one in the directory the project is opened over. */
  public RailsApp(@Nullable com.intellij.openapi.project.Project project) {
    myProject = project;
  }

  public static @Nullable RailsApp fromModule(@Nullable Module module) {
    return module == null ? null : module.getProject().getService(RailsApp.class);
  }

  /** The app's config folder: config in the project's directory (none without one). */
  public @Nullable VirtualFile getConfigRoot() {
    VirtualFile base = myProject == null ? null : myProject.getBaseDir();
    return base == null ? null : base.findChild("config");
  }

  public @Nullable VirtualFile getControllersRoot() {
    return null;
  }

  public @Nullable VirtualFile getModelsRoot() {
    return null;
  }

  public @Nullable VirtualFile getMigrationsRoot() {
    return null;
  }

  public @Nullable VirtualFile getIntegrationTestRoot() {
    return null;
  }

  public @Nullable VirtualFile getViewsRoot() {
    return null;
  }

  /** The host finds the app of the element's module; here the project's RailsApp service answers (one without a config root). */
  public static @Nullable RailsApp fromPsiElement(@Nullable PsiElement element) {
    return element == null ? null : element.getProject().getService(RailsApp.class);
  }

  public boolean isEdgeRailsFile(@Nullable com.intellij.psi.PsiFile file) {
    return false;
  }

  /** The module the app lives in; no app exists in this host. */
  public Module getModule() {
    return null;
  }

  /** The app's db/schema file; no app exists in this host. */
  public @Nullable VirtualFile getDBSchemaFile() {
    return null;
  }

  /** The app that holds the file; here the project's RailsApp service answers. */
  public static @Nullable RailsApp fromFile(@org.jetbrains.annotations.NotNull com.intellij.openapi.project.Project project, @Nullable VirtualFile file) {
    return file == null ? null : project.getService(RailsApp.class);
  }

  /** Whether the app runs Rails 5 or newer (which brings Action Cable); no app exists in this host. */
  public boolean isRails5App() {
    return false;
  }

  /** The project the application lives in; the stand-in keeps none. */
  public @Nullable com.intellij.openapi.project.Project getProject() {
    return null;
  }
}
