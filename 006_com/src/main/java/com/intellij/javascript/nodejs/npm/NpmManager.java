/*
 * Project service that decides which Node package manager the project uses, remembers that choice,
 * and resolves it to a package for a given interpreter. The choice is cached in a volatile field
 * and persisted in the project's PropertiesComponent. getPackageRef loads it lazily from the
 * stored identifier, or on first use detects it from a yarn.lock file and stores the result.
 * getPackage and getPackageOrThrow resolve that reference through NpmUtil against the current or a
 * given interpreter. Static helpers turn a reference into display text such as a manager name
 * followed by a command, and InvalidNpmPackageException also acts as a hyperlink listener that
 * opens the settings dialog.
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

public class NpmManager {

  private static final Logger LOG = Logger.getInstance(NpmManager.class);
  private static final String PACKAGE_MANAGER_PACKAGE_REF = "nodejs_package_manager_path";

  private final Project myProject;
  /**
   * Null until first set or loaded; two threads calling getPackageRef at the same time may both
   * run the lookup, and the last write wins.
   */
  private volatile NodePackageRef myPackageManagerPackageRef;

  public NpmManager(@NotNull Project project) {
    myProject = project;
  }

  @NotNull
  public static NpmManager getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, NpmManager.class);
  }

  public void setPackageRef(@NotNull NodePackageRef packageRef) {
    if (NpmUtil.isProjectPackageManagerPackageRef(packageRef)) {
      LOG.warn("Project package manager cannot be set to itself");
    }
    myPackageManagerPackageRef = packageRef;
    String identifier = packageRef.getIdentifier();
    // An empty identifier is written as null, so getPackageRef's emptiness check sees no stored
    // value in either case.
    if (StringUtil.isEmpty(identifier)) {
      identifier = null;
    }
    PropertiesComponent.getInstance(myProject).setValue(PACKAGE_MANAGER_PACKAGE_REF, identifier);
  }

  @NotNull
  public NodePackageRef getPackageRef() {
    NodePackageRef result = myPackageManagerPackageRef;
    if (result == null) {
      PropertiesComponent components = PropertiesComponent.getInstance(myProject);
      String pathOrId = components.getValue(PACKAGE_MANAGER_PACKAGE_REF);
      if (StringUtil.isEmpty(pathOrId)) {
        // The default project gets a package with an empty path, which is cached in the field but
        // never written to the properties.
        if (myProject.isDefault()) {
          result = NodePackageRef.create(new NodePackage(""));
        }
        else {
          result = detectPackageRef();
          // While a project generator is running, the detected reference is returned without being
          // stored or cached, so detection runs again after generation, when a yarn.lock may
          // exist.
          if (isDetectionTemporary()) {
            return result;
          }
          components.setValue(PACKAGE_MANAGER_PACKAGE_REF, result.getIdentifier());
        }
      }
      else {
        // A stored identifier, whether a path or a name, is turned back into a reference through
        // the npm descriptor.
        result = NpmUtil.DESCRIPTOR.createPackageRef(pathOrId);
      }
      myPackageManagerPackageRef = result;
    }
    return result;
  }

  private boolean isDetectionTemporary() {
    return NpmPackageProjectGenerator.isGenerating(myProject);
  }

  @Nullable
  public NodePackage getPackage() {
    return getPackage(NodeJsInterpreterManager.getInstance(myProject).getInterpreter());
  }

  @Nullable
  public NodePackage getPackage(@Nullable NodeJsInterpreter interpreter) {
    NodePackageRef packageRef = getPackageRef();
    return NpmUtil.resolveRef(packageRef, myProject, interpreter);
  }

  @NotNull
  public NodePackage getPackageOrThrow() throws ExecutionException {
    NodeJsInterpreter interpreter = NodeJsInterpreterManager.getInstance(myProject).getInterpreter();
    return getPackageOrThrow(interpreter);
  }

  @NotNull
  NodePackage getPackageOrThrow(@Nullable NodeJsInterpreter interpreter) throws ExecutionException {
    NodePackageRef packageRef = getPackageRef();
    NodePackage pkg = NpmUtil.resolveRef(packageRef, myProject, interpreter);
    if (pkg == null) {
      throw new ExecutionException("Cannot find package manager '" + packageRef.getIdentifier() + "'");
    }
    return pkg;
  }

  @NotNull
  private NodePackageRef detectPackageRef() {
    VirtualFile baseDir = ProjectUtil.guessProjectDir(myProject);
    // Detection picks yarn only when a yarn.lock file exists in the guessed project directory; a
    // missing directory or missing file gives npm.
    if (baseDir != null && new File(baseDir.getPath(), "yarn.lock").isFile()) {
      return NodePackageRef.create("yarn");
    }
    return NodePackageRef.create("npm");
  }

  @NotNull
  public String getNpmInstallPresentableText() {
    return getNpmCommandPresentableText(getPackageRef(), NpmCommand.INSTALL);
  }

  @NotNull
  public static String getNpmInstallPresentableText(@NotNull NodePackage pkg) {
    return getNpmCommandPresentableText(NodePackageRef.create(pkg), NpmCommand.INSTALL);
  }

  @NotNull
  public static String getNpmCommandPresentableText(@NotNull NodePackageRef npmPkgRef, @NotNull NpmCommand command) {
    // Joins the presentable name, a space and the command's CLI option, where the option is chosen
    // according to whether the reference is yarn-like.
    return getNpmPackagePresentableName(npmPkgRef) + ' ' + command.getCliOption(NpmUtil.isYarnAlikePackageRef(npmPkgRef));
  }

  @NotNull
  public static String getNpmPackagePresentableName(@NotNull NodePackage npmPkg) {
    return getNpmPackagePresentableName(NodePackageRef.create(npmPkg));
  }

  @NotNull
  public static String getNpmPackagePresentableName(@NotNull NodePackageRef npmPkgRef) {
    // The yarn-like check comes first, then a constant package named "pnpm"; every other
    // reference, including those without a constant package, is shown as npm.
    if (NpmUtil.isYarnAlikePackageRef(npmPkgRef)) {
      return "yarn";
    }
    else {
      NodePackage constantPackage = npmPkgRef.getConstantPackage();
      if (constantPackage != null && "pnpm".equals(constantPackage.getName())) {
        return "pnpm";
      }
      return "npm";
    }
  }

  @NotNull
  public static String getNpmPackagePresentableName(boolean yarn) {
    return yarn? "yarn" : "npm";
  }

  public static class InvalidNpmPackageException extends ExecutionException implements HyperlinkListener {

    private final Project myProject;
    /**
     * Optional callback that runs only when the link is activated and the package manager can be
     * resolved after the dialog closes.
     */
    private final Runnable myRunWhenNpmPackageIsValid;

    public InvalidNpmPackageException(@NotNull Project project, @NotNull String details, @Nullable Runnable runWhenNpmPackageIsValid) {
      super(details);
      myProject = project;
      myRunWhenNpmPackageIsValid = runWhenNpmPackageIsValid;
    }

    @Override
    public void hyperlinkUpdate(HyperlinkEvent event) {
      // Only activation events open the dialog; hover events and a null event are ignored.
      if (event != null && event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
        NodeSettingsConfigurable.showSettingsDialog(myProject);
        if (myRunWhenNpmPackageIsValid != null) {
          try {
            // The callback runs only if the package manager resolves after the settings dialog.
            // If it does not resolve, the callback is skipped without notice. Runtime errors are logged.
            NpmManager.getInstance(myProject).getPackageOrThrow();
            myRunWhenNpmPackageIsValid.run();
          }
          catch (ExecutionException ignored) {
          }
          catch (RuntimeException e) {
            LOG.error("Action after package manager settings failed", e);
          }
        }
      }
    }

    @Override
    public String toString() {
      // Gives only the detail message, without the class name that the default toString would add.
      return getMessage();
    }
  }

}
