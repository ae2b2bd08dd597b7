/*
 * Tracks which package manager one project uses. The choice is a reference cached in a volatile
 * field and persisted in the project's properties under one key, and getPackageRef loads it
 * lazily. The getPackage and getPackageOrThrow methods resolve that reference against a Node.js
 * interpreter to get a concrete package. When nothing is stored, the reference is detected from a
 * yarn.lock in the project directory and saved, unless a project generator is still running.
 * Static helpers build display text such as "yarn install" or "npm install", and the nested
 * exception opens the Node settings from a hyperlink.
 */
package com.intellij.javascript.nodejs.npm;

import com.intellij.execution.ExecutionException;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager;
import com.intellij.javascript.nodejs.settings.NodeSettingsConfigurable;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.javascript.nodejs.util.NodePackageRef;
import com.intellij.lang.javascript.boilerplate.NpmPackageProjectGenerator;
import com.intellij.lang.javascript.buildTools.npm.rc.NpmCommand;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Current implementation relies on the Node.js interpreter chosen for the project.
 */
public class NpmManager {

  private static final Logger LOG = Logger.getInstance(NpmManager.class);
  /**
   * Property key for the persisted identifier; setPackageRef writes it and getPackageRef reads it
   * back when the field is still null.
   */
  private static final String PACKAGE_MANAGER_PACKAGE_REF = "nodejs_package_manager_path";

  @NotNull
  private final Project myProject;
  /**
   * Null means not loaded yet, and getPackageRef fills it on first use; volatile so a value set or
   * loaded on one thread is visible to others.
   */
  private volatile NodePackageRef myPackageManagerPackageRef;

  public NpmManager(@NotNull Project project) {
    myProject = project;
  }

  @NotNull
  public static NpmManager getInstance(@NotNull Project project) {
    final NpmManager service = ServiceManager.getService(project, NpmManager.class);
    return service;
  }

  public void setPackageRef(@NotNull NodePackageRef packageRef) {
    // The warning is only logged; the reference is still cached and persisted below.
    if (NpmUtil.isProjectPackageManagerPackageRef(packageRef)) {
      LOG.warn("Project package manager cannot be set to itself");
    }
    myPackageManagerPackageRef = packageRef;
    String identifier = packageRef.getIdentifier();
    // An empty identifier is stored as null, so a later getPackageRef on a fresh instance sees the
    // key as unset and runs detection again.
    if (StringUtil.isEmpty(identifier)) {
      identifier = null;
    }
    PropertiesComponent.getInstance(myProject).setValue(PACKAGE_MANAGER_PACKAGE_REF, identifier);
  }

  @NotNull
  public NodePackageRef getPackageRef() {
    NodePackageRef packageRef = myPackageManagerPackageRef;
    // No lock guards this load, so two threads can both run it; the last write to the field wins.
    if (packageRef == null) {
      PropertiesComponent properties = PropertiesComponent.getInstance(myProject);
      String packageRefString = properties.getValue(PACKAGE_MANAGER_PACKAGE_REF);
      if (StringUtil.isEmpty(packageRefString)) {
        // The default project gets an empty package here, which is cached in the field but never
        // written to the properties.
        if (myProject.isDefault()) {
          packageRef = NodePackageRef.create(new NodePackage(""));
        }
        else {
          packageRef = detectPackageRef();
          // While a generator is running, the detected value is returned without being persisted
          // or cached. The next call therefore detects again, once files such as yarn.lock may
          // have been created.
          if (isDetectionTemporary()) {
            return packageRef;
          }
          properties.setValue(PACKAGE_MANAGER_PACKAGE_REF, packageRef.getIdentifier());
        }
      }
      else {
        // A stored non-empty identifier is parsed back through the descriptor rather than being
        // detected again.
        packageRef = NpmUtil.DESCRIPTOR.createPackageRef(packageRefString);
      }
      myPackageManagerPackageRef = packageRef;
    }
    return packageRef;
  }

  private boolean isDetectionTemporary() {
    return NpmPackageProjectGenerator.isGenerating(myProject);
  }

  @Nullable
  public NodePackage getPackage() {
    return getPackage(NodeJsInterpreterManager.getInstance(myProject).getInterpreter());
  }

  /**
   * {@code interpreter} can be {@code null}
   */
  @Nullable
  public NodePackage getPackage(@Nullable NodeJsInterpreter interpreter) {
    NodePackageRef packageRef = getPackageRef();
    // A null result means the reference could not be resolved for this interpreter, which may
    // itself be null.
    return NpmUtil.resolveRef(packageRef, myProject, interpreter);
  }

  @NotNull
  public NodePackage getPackageOrThrow() throws ExecutionException {
    NodeJsInterpreter interpreter = NodeJsInterpreterManager.getInstance(myProject).getInterpreter();
    return getPackageOrThrow(interpreter);
  }

  /**
   * {@code interpreter} can be {@code null}
   */
  @NotNull
  NodePackage getPackageOrThrow(@Nullable NodeJsInterpreter interpreter) throws ExecutionException {
    NodePackageRef packageRef = getPackageRef();
    NodePackage pkg = NpmUtil.resolveRef(packageRef, myProject, interpreter);
    // An unresolved reference becomes an ExecutionException naming its identifier, for example
    // "Cannot find package manager 'yarn'".
    if (pkg == null) {
      throw new ExecutionException("Cannot find package manager '" + packageRef.getIdentifier() + "'");
    }
    return pkg;
  }

  /**
   * <ul>
   * <li> if file yarn.lock exists then "yarn"
   * <li> otherwise "npm"
   * </ul>
   */
  @NotNull
  private NodePackageRef detectPackageRef() {
    VirtualFile baseDir = ProjectUtil.guessProjectDir(myProject);
    // The lock file is checked with java.io.File on the guessed project directory path; with no
    // directory, npm is chosen.
    if (baseDir != null && new File(baseDir.getPath(), "yarn.lock").isFile()) {
      return NodePackageRef.create("yarn");
    }
    return NodePackageRef.create("npm");
  }

  @NotNull
  public String getNpmInstallPresentableText() {
    return getNpmCommandPresentableText(NpmUtil.isYarnAlikePackageRef(getPackageRef()),
                                        NpmCommand.INSTALL);
  }

  @NotNull
  public static String getNpmInstallPresentableText(@NotNull NodePackage pkg) {
    return getNpmCommandPresentableText(pkg, NpmCommand.INSTALL);
  }

  @NotNull
  public static String getNpmCommandPresentableText(@NotNull NodePackage npmPkg, @NotNull NpmCommand command) {
    return getNpmCommandPresentableText(NpmUtil.isYarnAlikePackage(npmPkg),
                                        command);
  }

  @NotNull
  public static String getNpmCommandPresentableText(@NotNull NodePackageRef npmPkgRef, @NotNull NpmCommand command) {
    return getNpmCommandPresentableText(NpmUtil.isYarnAlikePackageRef(npmPkgRef),
                                        command);
  }

  @NotNull
  private static String getNpmCommandPresentableText(boolean yarnAlike, @NotNull NpmCommand command) {
    // For example, yarnAlike true with INSTALL gives "yarn" followed by a space and the command's
    // CLI option for yarn.
    return getNpmPackagePresentableName(yarnAlike) + ' ' + command.getCliOption(yarnAlike);
  }

  @NotNull
  public static String getNpmPackagePresentableName(boolean yarnAlike) {
    return yarnAlike ? "yarn" : "npm";
  }

  /**
   * Its message can carry a link, and clicking the link opens the Node settings dialog.
   */
  public static class InvalidNpmPackageException extends ExecutionException implements HyperlinkListener {

    private final Project myProject;
    private final Runnable myRunWhenNpmPackageIsValid;

    public InvalidNpmPackageException(@NotNull Project project,
                                      @NotNull String details,
                                      @Nullable Runnable runWhenNpmPackageIsValid) {
      super(details);
      myProject = project;
      myRunWhenNpmPackageIsValid = runWhenNpmPackageIsValid;
    }

    @Override
    public void hyperlinkUpdate(HyperlinkEvent event) {
      // Only link activation acts; entering or leaving the link does nothing.
      if (event != null && event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
        NodeSettingsConfigurable.showSettingsDialog(myProject);
        if (myRunWhenNpmPackageIsValid != null) {
          // The callback runs only if the package now resolves; an exception from resolution or
          // from the callback itself is swallowed.
          try {
            NpmManager.getInstance(myProject).getPackageOrThrow();
            myRunWhenNpmPackageIsValid.run();
          }
          catch (Exception ignored) {
          }
        }
      }
    }

    @Override
    public String toString() {
      // Returns the bare message, without the class-name prefix that Throwable.toString adds.
      return getMessage();
    }
  }
}
