package com.intellij.lang.javascript.buildTools.grunt.rc;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.lang.javascript.buildTools.grunt.GruntUtil;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Per-project service holding the grunt-cli package directory, persisted in the project's PropertiesComponent; while
 * none is stored, the package is looked up for the interpreter and the gruntfile.
 */
public class GruntNonSharedSettingsManager {
  private static final String STORAGE_GRUNT_CLI_PACKAGE_DIR_PATH = "js.buildTools.grunt.grunt_cli_package_dir";

  private final Project myProject;

  public GruntNonSharedSettingsManager(@NotNull Project project) {
    myProject = project;
  }

  @NotNull
  public static GruntNonSharedSettingsManager getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, GruntNonSharedSettingsManager.class);
  }

  /** The stored package, or else the first grunt-cli package found for the interpreter near the gruntfile (an empty path if none). */
  @NotNull
  public GruntNonSharedSettings get(@Nullable NodeJsInterpreter interpreter, @Nullable VirtualFile contextGruntfile) {
    String stored = PropertiesComponent.getInstance(myProject).getValue(STORAGE_GRUNT_CLI_PACKAGE_DIR_PATH);
    if (!StringUtil.isEmptyOrSpaces(stored)) {
      return new GruntNonSharedSettings(new NodePackage(stored));
    }
    return new GruntNonSharedSettings(GruntUtil.GRUNT.findPreferredPackage(myProject, interpreter, contextGruntfile));
  }

  /** Stores the package directory; a blank one makes the next get() look the package up again. */
  public void set(@NotNull String gruntCliPackageDirPath) {
    PropertiesComponent.getInstance(myProject).setValue(STORAGE_GRUNT_CLI_PACKAGE_DIR_PATH, gruntCliPackageDirPath);
  }

  /** Every grunt-cli package directory available for the interpreter near the gruntfile, with the platform's separators. */
  @NotNull
  public List<String> detectAllGruntCliPackageDirPaths(@Nullable NodeJsInterpreter interpreter, @Nullable VirtualFile contextGruntfile) {
    List<String> result = new ArrayList<>();
    for (NodePackage pkg : GruntUtil.GRUNT.listAvailable(myProject, interpreter, contextGruntfile)) {
      result.add(pkg.getSystemDependentPath());
    }
    return result;
  }
}
