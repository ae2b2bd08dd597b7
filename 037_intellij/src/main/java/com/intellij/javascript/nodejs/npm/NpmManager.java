/*
 * Keeps each project's choice of Node package manager, resolves it to a package and builds command
 * labels for it. The choice is cached in a volatile field and its identifier is persisted in the
 * project's properties. getPackageRef loads it lazily: from the stored value, from an empty
 * package for the default project, or by detecting yarn or npm from a yarn.lock file. The nested
 * exceptions carry an HTML message whose link opens the Node settings and can then run an extra
 * action.
 */
package com.intellij.javascript.nodejs.npm;

import com.intellij.execution.ExecutionException;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.javascript.nodejs.NodeJSSettingsManager;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.javascript.nodejs.util.NodePackageManagerUtil;
import com.intellij.javascript.nodejs.util.NodePackageRef;
import com.intellij.lang.javascript.boilerplate.NpmPackageProjectGenerator;
import com.intellij.lang.javascript.buildTools.npm.rc.NpmCommand;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NpmManager {
  private static final Logger LOG = Logger.getInstance(NpmManager.class);
  /**
   * Key under which the package manager identifier is stored in the project's PropertiesComponent.
   */
  private static final String PACKAGE_MANAGER_PACKAGE_REF = "nodejs_package_manager_path";
  private static final String NPM_PATH_RESET_FOR_DEFAULT_PROJECT = "nodejs_npm_path_reset_for_default_project";

  private final Project myProject;
  /**
   * Null until first set or loaded; two threads may both load it, and each stores an equal result.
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
    // Only warns: the reference is still cached and persisted below.
    if (NodePackageManagerUtil.isProjectPackageManagerPackageRef(packageRef)) {
      LOG.warn("Project package manager cannot be set to itself");
    }
    myPackageManagerPackageRef = packageRef;
    String ref = packageRef.getIdentifier();
    // An empty identifier is written as null, so a later fresh load takes the empty-value branch
    // of getPackageRef rather than parsing it.
    if (StringUtil.isEmpty(ref)) {
      ref = null;
    }
    PropertiesComponent.getInstance(myProject).setValue(PACKAGE_MANAGER_PACKAGE_REF, ref);
  }

  @NotNull
  public NodePackageRef getPackageRef() {
    NodePackageRef ref = myPackageManagerPackageRef;
    if (ref == null) {
      // Runs before reading so the default project's stored value is cleared once before any
      // project reads its own.
      resetOnceDefaultProjectNpmPath();
      PropertiesComponent properties = PropertiesComponent.getInstance(myProject);
      String pathOrName = properties.getValue(PACKAGE_MANAGER_PACKAGE_REF);
      if (StringUtil.isEmpty(pathOrName)) {
        // The default project gets a package with an empty path; it is cached in the field but not
        // written back to the properties.
        if (myProject.isDefault()) {
          ref = NodePackageRef.create(new NodePackage(""));
        } else {
          ref = detectPackageRef();
          // While a project generator is running, the detected reference is returned without
          // caching or persisting, so each call detects again, for example after yarn.lock
          // appears.
          if (isDetectionTemporary()) {
            return ref;
          }
          properties.setValue(PACKAGE_MANAGER_PACKAGE_REF, ref.getIdentifier());
        }
      } else {
        // A stored identifier is parsed back into a reference through the shared descriptor.
        ref = NodePackageManagerUtil.DESCRIPTOR.createPackageRef(pathOrName);
      }
      myPackageManagerPackageRef = ref;
    }
    return ref;
  }

  private boolean isDetectionTemporary() {
    return NpmPackageProjectGenerator.isGenerating(myProject);
  }

  @NotNull
  public NodePackage getPackage() throws ExecutionException {
    NodePackageRef ref = getPackageRef();
    NodeJsInterpreter interpreter = NodeJsInterpreterManager.getInstance(myProject).getInterpreter();
    NodePackage pkg = NodePackageManagerUtil.resolveRef(ref, myProject, interpreter);
    // resolveRef gives null when the package cannot be found; the link in this HTML message is
    // handled by InvalidNpmPackageException.hyperlinkUpdate.
    if (pkg == null) {
      throw new InvalidNpmPackageException(myProject, "Cannot find package manager '" + ref.getIdentifier() + "'<p/>Please specify <a href=''>Package Manager</a>.", null);
    }
    return pkg;
  }

  /** The package manager's package for that interpreter, or null when it cannot be found. */
  @Nullable
  public NodePackage getPackage(@Nullable NodeJsInterpreter interpreter) {
    return NodePackageManagerUtil.resolveRef(getPackageRef(), myProject, interpreter);
  }

  @NotNull
  private NodePackageRef detectPackageRef() {
    // With no base directory, detection falls through to npm.
    VirtualFile baseDir = myProject.getBaseDir();
    if (baseDir != null) {
      // With base dir /p, a regular file /p/yarn.lock gives "yarn"; a directory of that name does
      // not count, since isFile is false for it.
      if (new File(baseDir.getPath(), "yarn.lock").isFile()) {
        return NodePackageRef.create("yarn");
      }
    }
    return NodePackageRef.create("npm");
  }

  public static void resetOnceDefaultProjectNpmPath() {
    Project defaultProject = ProjectManager.getInstance().getDefaultProject();
    if (!defaultProject.isDisposed()) {
      PropertiesComponent properties = PropertiesComponent.getInstance(defaultProject);
      // The flag lives in the default project's properties and defaults to false, so only the
      // first call in that store unsets the key; later calls, or calls after disposal, change
      // nothing.
      boolean resetFlag = properties.getBoolean(NPM_PATH_RESET_FOR_DEFAULT_PROJECT, false);
      if (!resetFlag) {
        properties.setValue(NPM_PATH_RESET_FOR_DEFAULT_PROJECT, true);
        properties.unsetValue(PACKAGE_MANAGER_PACKAGE_REF);
      }
    }
  }

  @NotNull
  public String getNpmInstallPresentableText() {
    //noinspection ConstantConditions
    return getNpmCommandPresentableText(NodePackageManagerUtil.isYarnAlikePackageRef(getPackageRef()), NpmCommand.INSTALL);
  }

  @NotNull
  public static String getNpmInstallPresentableText(@NotNull NodePackage pkg) {
    return getNpmCommandPresentableText(pkg, NpmCommand.INSTALL);
  }

  @NotNull
  public static String getNpmCommandPresentableText(@NotNull NodePackage npmPkg, @NotNull NpmCommand command) {
    return getNpmCommandPresentableText(NodePackageManagerUtil.isYarnAlikePackage(npmPkg), command);
  }

  @NotNull
  public static String getNpmCommandPresentableText(@NotNull NodePackageRef npmPkgRef, @NotNull NpmCommand command) {
    return getNpmCommandPresentableText(NodePackageManagerUtil.isYarnAlikePackageRef(npmPkgRef), command);
  }

  @NotNull
  private static String getNpmCommandPresentableText(boolean yarn, @NotNull NpmCommand command) {
    // The label is the name, a space and the command's CLI option for that manager, so for yarn it
    // starts with "yarn ".
    return getNpmPackagePresentableName(yarn) + ' ' + command.getCliOption(yarn);
  }

  @NotNull
  public static String getNpmPackagePresentableName(boolean yarn) {
    return yarn ? "yarn" : "npm";
  }

  /** A run needs yarn (a Yarn PnP project) but the project's package manager is not yarn. */
  public static class YarnPackageNotConfiguredException extends InvalidNpmPackageException {
    public YarnPackageNotConfiguredException(@NotNull Project project) {
      super(project, "Yarn package manager is not configured: please specify yarn as the package manager of the project", null);
    }
  }

  /**
   * Thrown when no package manager resolves; activating the link in its message opens the
   * settings.
   */
  public static class InvalidNpmPackageException extends ExecutionException implements HyperlinkListener {
    private final Project myProject;
    private final Runnable myExtraAction;

    public InvalidNpmPackageException(@NotNull Project project, @NotNull String details, @Nullable Runnable extraAction) {
      super(details);
      myProject = project;
      myExtraAction = extraAction;
    }

    /**
     * Keeps the project and message of the given exception but replaces its extra action.
     */
    public InvalidNpmPackageException(@NotNull InvalidNpmPackageException e, @NotNull Runnable extraAction) {
      this(e.myProject, e.getMessage(), extraAction);
    }

    @Override
    public void hyperlinkUpdate(HyperlinkEvent event) {
      // Null events and hover enter or exit events are ignored; only a click acts.
      if (event != null && event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
        // The settings are opened first, so the check below sees any change made there.
        NodeJSSettingsManager.editSettingsAppropriately(myProject);
        if (myExtraAction != null) {
          // After the settings are edited, the extra action runs only if a package manager now
          // resolves. Runtime errors are logged.
          try {
            NpmManager.getInstance(myProject).getPackage();
            myExtraAction.run();
          }
          catch (ExecutionException e) {
            // ignore
          }
          catch (RuntimeException e) {
            LOG.error("Action after package manager settings failed", e);
          }
        }
      }
    }
  }
}
