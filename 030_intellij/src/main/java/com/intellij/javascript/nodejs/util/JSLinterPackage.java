/*
 * Keeps, for one package name, a chosen Node.js interpreter reference and package path, and stores
 * both in the project's PropertiesComponent under keys made from the two prefixes plus the package
 * name. force writes the given values straight to the store and the fields. readOrDetect and
 * detect first load or create the stored interpreter reference, then work out the path. Detection
 * resolves that interpreter to find a default package, prefers the project's own node_modules copy
 * when package.json lists the package, and writes the result back to the store.
 */
package com.intellij.javascript.nodejs.util;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSLinterPackage {
  /**
   * Key prefixes; the package name is appended so each package gets its own interpreter and path
   * entries.
   */
  public static final String INTERPRETER = "node.js.path.for.package.";
  public static final String PACKAGE = "node.js.selected.package.";

  @NotNull
  private final PropertiesComponent myPropertiesComponent;
  @NotNull
  private final Project myProject;
  @NotNull
  private final String myPackageName;
  @NotNull
  private NodeJsInterpreterRef myInterpreter;
  @NotNull
  private String myPackagePath;
  @NotNull
  private final String myInterpreterKey;
  @NotNull
  private final String myPackageKey;

  public JSLinterPackage(@NotNull Project project, @NotNull String packageName) {
    myInterpreter = NodeJsInterpreterRef.createProjectRef();
    myPackagePath = "";
    myProject = project;
    myPackageName = packageName;
    myPropertiesComponent = PropertiesComponent.getInstance(myProject);
    myInterpreterKey = INTERPRETER + myPackageName;
    myPackageKey = PACKAGE + myPackageName;
  }

  /**
   * A null argument leaves that value unchanged, both in the store and in memory.
   */
  public void force(@Nullable NodeJsInterpreterRef interpreter, @Nullable String packagePath) {
    if (interpreter != null) {
      myPropertiesComponent.setValue(myInterpreterKey, interpreter.getReferenceName());
      myInterpreter = interpreter;
    }
    if (packagePath != null) {
      myPropertiesComponent.setValue(myPackageKey, packagePath);
      myPackagePath = packagePath;
    }
  }

  public void readOrDetect() {
    // The interpreter must be loaded first, because detectPackage resolves myInterpreter to find
    // the default package.
    myInterpreter = loadInterpreterRef();
    myPackagePath = detectPackage(true);
  }

  public void detect() {
    // Unlike readOrDetect, a stored path is used only when the detected path is not strictly
    // inside the project base directory.
    myInterpreter = loadInterpreterRef();
    myPackagePath = detectPackage(false);
  }

  @NotNull
  public NodeJsInterpreterRef getInterpreter() {
    return myInterpreter;
  }

  @NotNull
  public String getPackagePath() {
    return myPackagePath;
  }

  @NotNull
  private String detectPackage(boolean isDetectFromPackageJson) {
    String packageFilePath = "";
    // When true, a non-blank stored path is returned as is, without detection or rewriting.
    if (isDetectFromPackageJson) {
      packageFilePath = myPropertiesComponent.getValue(myPackageKey, "");
      if (!StringUtil.isEmptyOrSpaces(packageFilePath)) {
        return packageFilePath;
      }
    }

    // Null when no default package is found for this name and interpreter.
    NodePackage jslintPackage = NodePackage.findDefaultPackage(myProject, myPackageName, myInterpreter.resolve(myProject));
    if (jslintPackage != null) {
      packageFilePath = jslintPackage.getSystemDependentPath();
      // A package found outside a project node_modules gives way to the project copy if the
      // top-level package.json depends on it.
      if (!isLocal(jslintPackage)) {
        packageFilePath = localPackageIfInDependencies(packageFilePath);
      }
    }
    else {
      // With nothing found, the path stays "" unless package.json lists the package.
      packageFilePath = localPackageIfInDependencies(packageFilePath);
    }

    // User-selected global package
    if (!isDetectFromPackageJson &&
        (myProject.getBasePath() == null || !FileUtil.isAncestor(
          new File(myProject.getBasePath()), new File(packageFilePath), true))) {
      // Reached in detect mode when the project has no base path or the detected path is not
      // inside it; a non-blank stored choice then wins.
      String value = myPropertiesComponent.getValue(myPackageKey, "");
      if (!StringUtil.isEmptyOrSpaces(value)) {
        packageFilePath = value;
      }
    }
    // The result is stored even when it is "", which readOrDetect treats as unset.
    myPropertiesComponent.setValue(myPackageKey, packageFilePath);
    return packageFilePath;
  }

  private String localPackageIfInDependencies(String packageFilePath) {
    PackageJsonData data = PackageJsonUtil.getTopLevelPackageJsonData(myProject);
    if (data != null && data.getAllDependencies().contains(myPackageName)) {
      String basePath = FileUtil.toSystemDependentName(myProject.getBasePath());
      // For a base path of /work/app this gives /work/app/node_modules/<name>; a base path that
      // already ends in a separator gets no second one.
      packageFilePath = (basePath.endsWith(File.separator) ? basePath : basePath + File.separator) +
                        "node_modules" + File.separator + myPackageName;
    }
    return packageFilePath;
  }

  /**
   * Local means the package directory sits directly in a folder named node_modules that lies
   * strictly under the project base directory; the default project never counts.
   */
  private boolean isLocal(@NotNull NodePackage nodePackage) {
    if (myProject.isDefault()) {
      return false;
    }
    LocalFileSystem lfs = LocalFileSystem.getInstance();
    // Tries the cached VFS first and refreshes from disk only on a miss.
    VirtualFile packageVf = lfs.findFileByPathIfCached(nodePackage.getSystemIndependentPath());
    if (packageVf == null) {
      packageVf = lfs.refreshAndFindFileByIoFile(new File(nodePackage.getSystemDependentPath()));
    }

    if (packageVf == null) {
      return false;
    }
    //noinspection ConstantConditions
    return packageVf.getParent() != null && "node_modules".equals(packageVf.getParent().getName()) &&
           VfsUtilCore.isAncestor(myProject.getBaseDir(), packageVf, true);
  }

  @NotNull
  private NodeJsInterpreterRef loadInterpreterRef() {
    // On the first call with no stored name, the project reference's name is stored, so later
    // calls rebuild that same reference.
    String interpreterRefName = myPropertiesComponent.getValue(myInterpreterKey);
    if (interpreterRefName != null) {
      NodeJsInterpreterRef ref = NodeJsInterpreterRef.create(interpreterRefName);
      return ref;
    }
    NodeJsInterpreterRef ref = NodeJsInterpreterRef.createProjectRef();
    myPropertiesComponent.setValue(myInterpreterKey, ref.getReferenceName());
    return ref;
  }
}
