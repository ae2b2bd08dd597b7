package com.intellij.lang.javascript.modules;

import com.intellij.javascript.nodejs.NodeSettings;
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
}
