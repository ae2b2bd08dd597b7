package com.intellij.lang.javascript.modules;

import com.intellij.javascript.nodejs.NodeSettings;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.openapi.project.Project;
import com.intellij.webcore.packaging.PackageManagementService;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;

/** The application service that installs an npm package into a directory, telling the listener when it starts and ends. */
public interface NpmPackageInstallerLight {
  /** Installs the package (at the version, or the latest without one) with npm of the settings' interpreter; extra options are npm flags separated by spaces. */
  void installPackage(@Nullable Project project,
                      @NotNull NodeSettings nodeSettings,
                      @NotNull String packageName,
                      @Nullable String version,
                      @NotNull File workingDir,
                      @NotNull PackageManagementService.Listener listener,
                      @Nullable String extraOptions);

  /** Installs with npm of the interpreter: as with the settings of its path (a local interpreter's reference name is its path). */
  default void installPackage(@Nullable Project project,
                              @NotNull NodeJsInterpreter interpreter,
                              @NotNull String packageName,
                              @Nullable String version,
                              @NotNull File workingDir,
                              @NotNull PackageManagementService.Listener listener,
                              @Nullable String extraOptions) {
    installPackage(project, new NodeSettings(interpreter.getReferenceName()), packageName, version, workingDir, listener, extraOptions);
  }
}
