/*
 * Finds an npm or yarn package manager for a Node.js interpreter and builds command lines that run
 * its CLI script. Package refs go through one shared resolver after the "Project" placeholder ref
 * is swapped for the project's configured ref. createNpmCommandLine takes the package from the
 * project's NpmManager, or from the interpreter itself when no project is given. It then finds the
 * package's CLI js file and adds a command option picked by whether the package looks like yarn,
 * then the caller's arguments. A nested descriptor controls how refs and packages are created and
 * listed, and a snap yarn file on Linux gets its own package type.
 */
package com.intellij.javascript.nodejs.npm;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.javascript.nodejs.interpreter.NodeCommandLineConfigurator;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterField;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.javascript.nodejs.interpreter.wsl.WslNodeInterpreter;
import com.intellij.javascript.nodejs.interpreter.wsl.WslNodePackage;
import com.intellij.javascript.nodejs.util.DefaultNodePackageRefResolver;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.javascript.nodejs.util.NodePackageDescriptor;
import com.intellij.javascript.nodejs.util.NodePackageField;
import com.intellij.javascript.nodejs.util.NodePackageRef;
import com.intellij.javascript.nodejs.util.NodePackageRefResolver;
import com.intellij.lang.javascript.buildTools.npm.rc.NpmCommand;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.PathUtil;
import com.intellij.util.text.SemVer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NpmUtil {
  public static final String NPM_PACKAGE_NAME = "npm";
  public static final String YARN_PACKAGE_NAME = "yarn";
  public static final String YARN_LOCK_FILENAME = "yarn.lock";
  public static final String PACKAGE_MANAGER_LABEL = "Package &manager:";
  public static final String PROJECT_PACKAGE_MANAGER_REFERENCE_NAME = "Project";
  /**
   * Built with false, so its listPackageRefs offers the "Project" placeholder; RESOLVER and both
   * resolve methods share this instance.
   */
  public static final NodePackageDescriptor DESCRIPTOR = new NpmPackageDescriptor(false);

  // Cli file paths relative to the package directory; WSL packages use them directly without a bin file lookup
  private static final String NPM_CLI_JS_RELATIVE_PATH = "bin" + File.separator + "npm-cli.js";
  private static final String YARN_CLI_JS_RELATIVE_PATH = "bin" + File.separator + "yarn.js";

  private static final NodePackageRefResolver RESOLVER = new DefaultNodePackageRefResolver(null, DESCRIPTOR, null);

  private NpmUtil() {}

  @NotNull
  public static NodePackageRef createProjectPackageManagerPackageRef() {
    // Placeholder ref that stands for whatever ref the project's NpmManager holds;
    // dereferenceIfProjectRef swaps it before any resolution.
    return NodePackageRef.create(PROJECT_PACKAGE_MANAGER_REFERENCE_NAME);
  }

  public static boolean isProjectPackageManagerPackageRef(@NotNull NodePackageRef packageRef) {
    // Only the reference name is compared, so any ref created from the text "Project" counts as
    // the placeholder.
    return PROJECT_PACKAGE_MANAGER_REFERENCE_NAME.equals(packageRef.getReferenceName());
  }

  @NotNull
  public static NodePackageField createPackageManagerPackageField(@NotNull NodeJsInterpreterField interpreterField, boolean isProjectField) {
    // With isProjectField true, listPackageRefs leaves the "Project" placeholder out of the
    // offered refs.
    return new NodePackageField(interpreterField, new NpmPackageDescriptor(isProjectField), null);
  }

  @NotNull
  public static String getValidNpmCliJsFilePath(@NotNull NodePackage packageManagerPkg) throws ExecutionException {
    if (packageManagerPkg instanceof WslNodePackage) {
      if (isYarnAlikePackage(packageManagerPkg)) {
        // The relative path was built with File.separator, so on Windows its backslash is turned
        // into "/" to match the Linux-style WSL path.
        return packageManagerPkg.getSystemIndependentPath() + "/" + FileUtil.toSystemIndependentName(YARN_CLI_JS_RELATIVE_PATH);
      }
      return packageManagerPkg.getSystemIndependentPath() + "/" + FileUtil.toSystemIndependentName(NPM_CLI_JS_RELATIVE_PATH);
    }

    if (packageManagerPkg.isEmptyPath()) {
      throw new ExecutionException("Please specify npm or yarn package");
    }
    if (!packageManagerPkg.isValid()) {
      throw new ExecutionException("Please correct path to npm or yarn package: no such directory \"" + packageManagerPkg.getSystemDependentPath() + "\"");
    }

    return findBinCliFile(packageManagerPkg);
  }

  /**
   * A constant package is checked by its own name and path; otherwise the reference name is
   * matched case-insensitively, so "Yarn" gives true and "npm" gives false. requireNonNull throws
   * if the ref has neither a constant package nor a reference name.
   */
  public static boolean isYarnAlikePackageRef(@NotNull NodePackageRef packageManagerPkgRef) {
    NodePackage pkg = packageManagerPkgRef.getConstantPackage();
    if (pkg != null) {
      return isYarnAlikePackage(pkg);
    }

    return StringUtil.containsIgnoreCase(Objects.requireNonNull(packageManagerPkgRef.getReferenceName()), "yarn");
  }

  public static boolean isYarnAlikePackage(@NotNull NodePackage packageManagerPkg) {
    String packageName = packageManagerPkg.getName();
    if (StringUtil.containsIgnoreCase(packageName, "yarn")) {
      return true;
    }
    // Covers a yarn installed under a directory named libexec, e.g. /opt/yarn/libexec gives true.
    // This path check is case-sensitive, unlike the name check above.
    return "libexec".equals(packageName) && packageManagerPkg.getSystemIndependentPath().contains("yarn");
  }

  @NotNull
  private static String findBinCliFile(@NotNull NodePackage pkg) throws ExecutionException {
    // The fallback relative path follows the yarn check, and the package name is passed as the
    // executable name. For a YarnSnapPackage this returns the snap yarn.js file itself.
    final String failoverBinRelativePath = isYarnAlikePackage(pkg) ? YARN_CLI_JS_RELATIVE_PATH : NPM_CLI_JS_RELATIVE_PATH;
    final File binFile = pkg.findBinFile(pkg.getName(), failoverBinRelativePath);
    if (binFile == null) {
      throw new ExecutionException("Please specify npm or yarn package: cannot find binary file inside '" + pkg.getSystemDependentPath() +
                                   "' directory");
    }
    return binFile.getAbsolutePath();
  }

  @Nullable
  public static NodePackage resolveRef(@NotNull NodePackageRef ref,
                                       @NotNull Project project,
                                       @Nullable NodeJsInterpreter interpreter) {
    // Always dereferences the placeholder because a project is required here, and returns null
    // when resolution fails instead of throwing.
    return RESOLVER.resolve(DESCRIPTOR.dereferenceIfProjectRef(project, ref), interpreter);
  }

  @NotNull
  public static NodePackage resolvePackageRefOrThrow(@NotNull NodePackageRef packageRef,
                                                     @Nullable Project project,
                                                     @Nullable NodeJsInterpreter interpreter) throws ExecutionException {
    // Without a project there is nothing to dereference the placeholder to, so it is rejected
    // rather than resolved as a literal name.
    if (project != null) {
      packageRef = DESCRIPTOR.dereferenceIfProjectRef(project, packageRef);
    }
    else if (isProjectPackageManagerPackageRef(packageRef)) {
      throw new ExecutionException("Project npm package cannot be referenced here");
    }

    // Runs after dereferencing, so a project whose configured ref has a blank identifier fails
    // here too.
    if (StringUtil.isEmptyOrSpaces(packageRef.getIdentifier())) {
      throw new ExecutionException("Unspecified package manager");
    }
    NodePackage npmPkg = RESOLVER.resolve(packageRef, interpreter);
    if (npmPkg == null) {
      throw new ExecutionException("Cannot resolve '" + packageRef.getIdentifier() + "' package manager");
    }
    return npmPkg;
  }

  @NotNull
  public static GeneralCommandLine createNpmCommandLine(@Nullable Project project,
                                                        @Nullable File workingDir,
                                                        @NotNull NodeJsInterpreter interpreter,
                                                        @NotNull NpmCommand command,
                                                        @NotNull List<String> arguments) throws ExecutionException {
    NodePackage pkg = null;
    // With no project, a local interpreter uses its own npm package directory and a WSL
    // interpreter resolves the plain "npm" ref. Any other interpreter type leaves pkg null and
    // gets the exception below.
    if (project != null) {
      pkg = NpmManager.getInstance(project).getPackageOrThrow(interpreter);
    } else {
      if (interpreter instanceof NodeJsLocalInterpreter) {
        pkg = new NodePackage(((NodeJsLocalInterpreter)interpreter).getNpmPackageDir());
      } else if (interpreter instanceof WslNodeInterpreter) {
        pkg = WslNodePackage.resolvePackageRefAsWsl((WslNodeInterpreter)interpreter, NodePackageRef.create(NpmUtil.NPM_PACKAGE_NAME));
      }
      if (pkg == null) {
        throw new ExecutionException("No bundled npm detected for " + interpreter.getReferenceName());
      }
    }
    return createNpmCommandLine(workingDir, interpreter, pkg, command, arguments);
  }

  @NotNull
  public static GeneralCommandLine createNpmCommandLine(@Nullable File workingDir,
                                                        @NotNull NodeJsInterpreter interpreter,
                                                        @NotNull NodePackage npmPackage,
                                                        @Nullable NpmCommand command,
                                                        @NotNull List<String> arguments) throws ExecutionException {
    GeneralCommandLine commandLine = new GeneralCommandLine();
    // CONSOLE sets which parent environment the process inherits, and UTF-8 is used as the process
    // charset.
    commandLine.withParentEnvironmentType(GeneralCommandLine.ParentEnvironmentType.CONSOLE);
    commandLine.withCharset(StandardCharsets.UTF_8);
    if (workingDir != null) {
      commandLine.withWorkDirectory(workingDir);
    }
    // Parameter order is CLI js file, then the optional command option, then the caller's
    // arguments. No node executable is set here; the last step hands the command line to the
    // configurator found for the interpreter.
    final String cliJsFilePath = getValidNpmCliJsFilePath(npmPackage);
    commandLine.addParameter(cliJsFilePath);
    if (command != null) {
      boolean yarn = isYarnAlikePackage(npmPackage);
      // The same NpmCommand can give a different option for yarn than for npm, so the yarn check
      // decides which one is added.
      commandLine.addParameter(command.getCliOption(yarn));
    }
    commandLine.addParameters(arguments);

    NodeCommandLineConfigurator.find(interpreter).configure(commandLine);

    return commandLine;
  }

  /**
   * Descriptor that knows the package names npm and yarn and the "Project" placeholder;
   * isProjectField decides whether the placeholder is offered.
   */
  private static class NpmPackageDescriptor extends NodePackageDescriptor {
    private final boolean myProjectField;

    NpmPackageDescriptor(boolean isProjectField) {
      super(NPM_PACKAGE_NAME, YARN_PACKAGE_NAME);
      myProjectField = isProjectField;
    }

    @NotNull
    @Override
    public NodePackageRef createPackageRef(@NotNull String text) {
      // The bare texts "npm", "yarn" and "Project" become name-only refs; any other text goes
      // through the base handling.
      if (getPackageNames().contains(text) || PROJECT_PACKAGE_MANAGER_REFERENCE_NAME.equals(text)) {
        return NodePackageRef.create(text);
      }
      return super.createPackageRef(text);
    }

    @NotNull
    @Override
    public NodePackage createPackage(@NotNull String path) {
      // On Linux, only the exact snap yarn.js path becomes a YarnSnapPackage; every other path
      // gets the base package.
      YarnSnapPackage yarnSnapPkg = YarnSnapPackage.createIfPathMatched(path);
      NodePackage np = yarnSnapPkg != null ? yarnSnapPkg : super.createPackage(path);
      return np;
    }

    @NotNull
    @Override
    public NodePackageRef dereferenceIfProjectRef(@NotNull Project project, @NotNull NodePackageRef ref) {
      // Only the placeholder is replaced; every other ref is returned unchanged.
      if (isProjectPackageManagerPackageRef(ref)) {
        return NpmManager.getInstance(project).getPackageRef();
      }
      return ref;
    }

    @NotNull
    @Override
    public List<NodePackageRef> listPackageRefs(@NotNull Project project,
                                                @Nullable NodeJsInterpreter interpreter,
                                                @Nullable VirtualFile contextFileOrDirectory) {
      List<NodePackageRef> result = new ArrayList<>();
      // Resulting order is the placeholder (unless this is a project field), then npm and yarn,
      // then the refs the base class lists.
      if (!myProjectField) {
        result.add(createProjectPackageManagerPackageRef());
      }
      for (String pkgName : getPackageNames()) {
        result.add(NodePackageRef.create(pkgName));
      }
      if (interpreter instanceof NodeJsLocalInterpreter) {
        NodeJsLocalInterpreter localInterpreter = (NodeJsLocalInterpreter)interpreter;
        String bundledNodeModules = FileUtil.toSystemIndependentName(PathUtil.getParentPath(localInterpreter.getNpmPackageDir()));
        VirtualFile dir = localInterpreter.getGlobalNodeModulesVirtualDir();
        String globalNodeModules = dir != null ? dir.getPath() : null;
        // If the bundled npm's parent directory is the global node_modules directory, the base
        // listing gets a null interpreter. For example, npm in /usr/lib/node_modules/npm with a
        // global dir of /usr/lib/node_modules meets this condition.
        if (bundledNodeModules.equals(globalNodeModules)) {
          interpreter = null;
        }
      }
      List<NodePackageRef> refs = super.listPackageRefs(project, interpreter, contextFileOrDirectory);
      result.addAll(refs);
      return result;
    }
  }

  /**
   * Package whose path is one fixed yarn.js file, not a directory; it has no version and is always
   * named yarn.
   */
  public static final class YarnSnapPackage extends NodePackage {
    private static final String PATH = "/snap/node/current/bin/yarn.js";

    private YarnSnapPackage(@NotNull String path) {
      super(path);
    }

    @Override
    public @Nullable SemVer getVersion() {
      return null;
    }

    @Override
    public @NotNull String getName() {
      return "yarn";
    }

    @Override
    public boolean nameMatches(@NotNull String packageName) {
      return "yarn".equals(packageName);
    }

    @Override
    public boolean isValid() {
      // Valid only when the path is an existing regular file; a directory at that path does not
      // count.
      return new File(getSystemDependentPath()).isFile();
    }

    @Override
    public @Nullable String getErrorMessage(@NotNull String packageName) {
      File file = new File(getSystemDependentPath());
      // Unlike isValid, an error is also reported when the path is not absolute.
      if (file.isAbsolute() && file.isFile()) {
        return null;
      }
      return "Invalid " + packageName + " package: no such file";
    }

    @Override
    public @Nullable File findBinFile(@NotNull String executableName, @Nullable String failoverBinRelativePath) {
      // The fallback path is ignored; only the executable name "yarn" finds the file, and any
      // other name gives null.
      return "yarn".equals(executableName) ? new File(getSystemDependentPath()) : null;
    }

    private static @Nullable YarnSnapPackage createIfPathMatched(@NotNull String path) {
      // Checks only the path text, not whether the file exists; createIfInstalled below is the one
      // that checks the disk.
      return SystemInfo.isLinux && PATH.equals(path) ? new YarnSnapPackage(PATH) : null;
    }

    public static @Nullable YarnSnapPackage createIfInstalled() {
      return SystemInfo.isLinux && new File(PATH).isFile() ? new YarnSnapPackage(PATH) : null;
    }
  }
}
