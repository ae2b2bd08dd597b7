/*
 * Resolves package-manager references (npm, yarn, pnpm) to concrete packages and builds command
 * lines that run the package's CLI script through a Node interpreter. A reference is first swapped
 * for the project's configured manager if it is the project reference, then resolved through one
 * shared resolver. The package becomes a CLI script path: WSL packages get a fixed relative path
 * joined on, others are validated and searched for their binary. configureNpmCommandLine fills a
 * command line in a fixed order: environment and charset, working directory, script path,
 * subcommand option, an npm-only flag, the caller's arguments, and finally interpreter-specific
 * configuration. Name and path heuristics decide whether a package counts as yarn, which picks the
 * script file and the subcommand spelling.
 */
package com.intellij.javascript.nodejs.npm;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.javascript.nodejs.NodeCommandLineUtil;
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
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.buildTools.npm.rc.NpmCommand;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.text.SemVer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NpmUtil {

  public static final String NPM_PACKAGE_NAME = "npm";
  public static final String YARN_PACKAGE_NAME = "yarn";
  public static final String PNPM_PACKAGE_NAME = "pnpm";

  public static final String YARN_LOCK_FILENAME = "yarn.lock";

  /**
   * Reference name that stands for whatever package manager the project is set to use, not for a
   * concrete package; it must be dereferenced against a project before it can be resolved.
   */
  public static final String PROJECT_PACKAGE_MANAGER_REFERENCE_NAME = "Project";

  /**
   * The false argument is the projectField flag seen in createPackageManagerPackageField, so this
   * shared descriptor is the non-project-field variant used for dereferencing and resolving.
   */
  public static final NodePackageDescriptor DESCRIPTOR = new NpmPackageDescriptor(false);

  /**
   * Built with File.separator, so these are system-dependent; the WSL branch converts them to
   * forward slashes before joining.
   */
  private static final String NPM_CLI_JS_RELATIVE_PATH = "bin" + File.separator + "npm-cli.js";
  private static final String YARN_CLI_JS_RELATIVE_PATH = "bin" + File.separator + "yarn.js";

  private static final NodePackageRefResolver RESOLVER = new DefaultNodePackageRefResolver(null, DESCRIPTOR, null);

  private NpmUtil() {
  }

  public static @NotNull NodePackageRef createProjectPackageManagerPackageRef() {
    return NodePackageRef.create(PROJECT_PACKAGE_MANAGER_REFERENCE_NAME);
  }

  public static boolean isProjectPackageManagerPackageRef(@NotNull NodePackageRef packageRef) {
    return PROJECT_PACKAGE_MANAGER_REFERENCE_NAME.equals(packageRef.getReferenceName());
  }

  public static @NotNull String getPackageManagerPackageFieldLabelText() {
    return JavaScriptBundle.message("node.package.manager.label");
  }

  public static @NotNull NodePackageField createPackageManagerPackageField(@NotNull NodeJsInterpreterField interpreterField,
                                                                          boolean projectField) {
    return new NodePackageField(interpreterField, new NpmPackageDescriptor(projectField), null);
  }

  /**
   * WSL packages skip the emptiness and validity checks and just get the relative script path
   * appended, e.g. a WSL npm package at /usr/lib/node_modules/npm yields
   * /usr/lib/node_modules/npm/bin/npm-cli.js; other packages must be non-empty and valid before
   * their binary is searched for.
   */
  public static @NotNull String getValidNpmCliJsFilePath(@NotNull NodePackage packageManagerPkg) throws ExecutionException {
    if (packageManagerPkg instanceof WslNodePackage) {
      return isYarnAlikePackage(packageManagerPkg)
             ? (packageManagerPkg.getSystemIndependentPath() + '/' + FileUtil.toSystemIndependentName(
        YARN_CLI_JS_RELATIVE_PATH))
             : (packageManagerPkg.getSystemIndependentPath() + '/' + FileUtil.toSystemIndependentName(NPM_CLI_JS_RELATIVE_PATH));
    }
    else if (packageManagerPkg.isEmptyPath()) {
      throw new ExecutionException("Please specify npm or yarn package");
    }
    else if (!packageManagerPkg.isValid()) {
      throw new ExecutionException(
        "Please correct path to npm or yarn package: no such directory \"" + packageManagerPkg.getSystemDependentPath() + "\"");
    }
    else {
      return findBinCliFile(packageManagerPkg);
    }
  }

  public static boolean isYarnAlikePackageRef(@NotNull NodePackageRef packageManagerPkgRef) {
    NodePackage pkg = packageManagerPkgRef.getConstantPackage();
    if (pkg != null) {
      return isYarnAlikePackage(pkg);
    }
    // Without a constant package only the reference name is checked, case-insensitively, so a
    // reference named "Yarn" matches; a null reference name makes requireNonNull throw.
    return StringUtil.containsIgnoreCase(Objects.requireNonNull(packageManagerPkgRef.getReferenceName()), "yarn");
  }

  /** As {@link #isYarnAlikePackageRef}, for pnpm: the constant package's name, or else the reference name. */
  public static boolean isPnpmPackageRef(@NotNull NodePackageRef packageManagerPkgRef) {
    NodePackage pkg = packageManagerPkgRef.getConstantPackage();
    if (pkg != null) {
      return PNPM_PACKAGE_NAME.equals(pkg.getName());
    }
    return StringUtil.containsIgnoreCase(Objects.requireNonNull(packageManagerPkgRef.getReferenceName()), PNPM_PACKAGE_NAME);
  }

  /**
   * Three heuristics, tried in order: the name contains "yarn" in any case; a package named
   * "libexec" sits under a /yarn/ directory, e.g. /opt/yarn/libexec; or the path is inside a yvm
   * directory. The path is system-independent, so the forward-slash checks hold on Windows too.
   */
  public static boolean isYarnAlikePackage(@NotNull NodePackage packageManagerPkg) {
    String packageName = packageManagerPkg.getName();
    if (StringUtil.containsIgnoreCase(packageName, "yarn")) {
      return true;
    }
    String path = packageManagerPkg.getSystemIndependentPath();
    if ("libexec".equals(packageName) && path.contains("/yarn/")) {
      return true;
    }
    // Packages under a yvm directory count as yarn unless their name contains "npm"; this check is
    // case-sensitive, unlike the first one.
    if ((path.contains("/.yvm/") || path.contains("/yvm/")) && !packageName.contains("npm")) {
      return true;
    }
    return false;
  }

  private static @NotNull String findBinCliFile(@NotNull NodePackage pkg) throws ExecutionException {
    // The fallback relative path follows the yarn heuristic, so a yarn-like package is searched
    // for bin/yarn.js and any other for bin/npm-cli.js.
    String failoverBinRelativePath = isYarnAlikePackage(pkg) ? YARN_CLI_JS_RELATIVE_PATH : NPM_CLI_JS_RELATIVE_PATH;
    File binFile = pkg.findBinFile(pkg.getName(), failoverBinRelativePath);
    if (binFile == null) {
      throw new ExecutionException("Please specify npm or yarn package: cannot find binary file inside '" +
                                   pkg.getSystemDependentPath() + "' directory");
    }
    return binFile.getAbsolutePath();
  }

  /**
   * Returns null when resolution fails, leaving error handling to the caller; needs a project
   * because the project reference is always dereferenced here.
   */
  public static @Nullable NodePackage resolveRef(@NotNull NodePackageRef ref, @NotNull Project project,
                                                 @Nullable NodeJsInterpreter interpreter) {
    return RESOLVER.resolve(DESCRIPTOR.dereferenceIfProjectRef(project, ref), interpreter);
  }

  @NotNull
  public static NodePackage resolvePackageRefOrThrow(@NotNull NodePackageRef packageRef, @Nullable Project project,
                                                     @Nullable NodeJsInterpreter interpreter) throws ExecutionException {
    // With no project a project reference cannot be turned into a real one, so it is rejected
    // instead of being passed to the resolver.
    if (project != null) {
      packageRef = DESCRIPTOR.dereferenceIfProjectRef(project, packageRef);
    }
    else if (isProjectPackageManagerPackageRef(packageRef)) {
      throw new ExecutionException("Project npm package cannot be referenced here");
    }
    // Checked after dereferencing, so a project setting with a blank identifier is reported here
    // as unspecified.
    if (StringUtil.isEmptyOrSpaces(packageRef.getIdentifier())) {
      throw new ExecutionException("Unspecified package manager");
    }
    NodePackage npmPkg = RESOLVER.resolve(packageRef, interpreter);
    if (npmPkg == null) {
      throw new ExecutionException("Cannot resolve '" + packageRef.getIdentifier() + "' package manager");
    }
    return npmPkg;
  }

  public static @NotNull GeneralCommandLine createNpmCommandLine(@Nullable Project project, @Nullable File workingDir,
                                                                 @NotNull NodeJsInterpreter interpreter, @NotNull NpmCommand command,
                                                                 @NotNull List<String> arguments) throws ExecutionException {
    NodePackage pkg;
    // With a project, the project's configured manager is used; without one, only the npm bundled
    // with a local or WSL interpreter can be found, and any other interpreter type ends in the
    // exception below.
    if (project != null) {
      pkg = resolvePackageRefOrThrow(NpmManager.getInstance(project).getPackageRef(), project, interpreter);
    }
    else {
      if (interpreter instanceof NodeJsLocalInterpreter) {
        pkg = new NodePackage(((NodeJsLocalInterpreter)interpreter).getNpmPackageDir());
      }
      else if (interpreter instanceof WslNodeInterpreter) {
        pkg = WslNodePackage.resolvePackageRefAsWsl((WslNodeInterpreter)interpreter, NodePackageRef.create(NPM_PACKAGE_NAME));
      }
      else {
        pkg = null;
      }
      if (pkg == null) {
        throw new ExecutionException("No bundled npm detected for " + interpreter.getReferenceName());
      }
    }
    return createNpmCommandLine(workingDir, interpreter, pkg, command, arguments);
  }

  public static @NotNull GeneralCommandLine createNpmCommandLine(@Nullable File workingDir, @NotNull NodeJsInterpreter interpreter,
                                                                 @NotNull NodePackage npmPackage, @Nullable NpmCommand command,
                                                                 @NotNull List<String> arguments) throws ExecutionException {
    GeneralCommandLine commandLine = new GeneralCommandLine();
    configureNpmCommandLine(commandLine, workingDir, interpreter, npmPackage, command, arguments);
    return commandLine;
  }

  public static void configureNpmCommandLine(@NotNull GeneralCommandLine commandLine, @Nullable File workingDir,
                                             @NotNull NodeJsInterpreter interpreter, @NotNull NodePackage npmPackage,
                                             @Nullable NpmCommand command,
                                             @NotNull List<String> arguments) throws ExecutionException {
    // CONSOLE asks for the parent environment as a console would see it, and output is decoded as
    // UTF-8.
    commandLine.withParentEnvironmentType(GeneralCommandLine.ParentEnvironmentType.CONSOLE);
    NodeCommandLineUtil.configureUsefulEnvironment(commandLine);
    commandLine.withCharset(StandardCharsets.UTF_8);
    if (workingDir != null) {
      commandLine.withWorkDirectory(workingDir);
    }

    // The script path must be the first parameter so the interpreter runs the package's CLI
    // script; it throws for an empty or invalid non-WSL package before anything else is added.
    String cliJsFilePath = getValidNpmCliJsFilePath(npmPackage);
    commandLine.addParameter(cliJsFilePath);

    if (command != null) {
      boolean yarn = isYarnAlikePackage(npmPackage);
      // The same NpmCommand maps to different option text for yarn and for npm, chosen by the yarn
      // heuristic.
      commandLine.addParameter(command.getCliOption(yarn));

      // The extra flag is added only when the package name is exactly "npm", so yarn and pnpm
      // never receive it, and only for these four commands.
      if ((command == NpmCommand.RUN_SCRIPT || command == NpmCommand.TEST ||
           command == NpmCommand.INSTALL|| command == NpmCommand.UPDATE) && npmPackage.getName().equals(NPM_PACKAGE_NAME)) {
        commandLine.addParameter("--scripts-prepend-node-path=auto");
      }
    }

    // Caller arguments come after the subcommand and its flag, so they are parsed as arguments to
    // that subcommand.
    commandLine.addParameters(arguments);
    // Runs last, after the command line is complete, so the interpreter-specific configurator sees
    // every parameter.
    NodeCommandLineConfigurator.find(interpreter).configure(commandLine);
  }

  /**
   * Stands for a yarn script file at a fixed path instead of a package directory, so validity,
   * error messages and binary lookup all test that file and no version is reported.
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
      return YARN_PACKAGE_NAME;
    }

    @Override
    public boolean nameMatches(@NotNull String packageName) {
      return YARN_PACKAGE_NAME.equals(packageName);
    }

    @Override
    public boolean isValid() {
      return new File(getSystemDependentPath()).isFile();
    }

    /**
     * Unlike isValid this also requires an absolute path, so a relative path to an existing file
     * still produces an error message.
     */
    @Override
    public @Nullable String getErrorMessage(@NotNull String packageName) {
      File file = new File(getSystemDependentPath());
      if (file.isAbsolute() && file.isFile()) {
        return null;
      }
      return "Invalid " + packageName + " package: no such file";
    }

    @Override
    public @Nullable File findBinFile(@NotNull String executableName, @Nullable String failoverBinRelativePath) {
      if (YARN_PACKAGE_NAME.equals(executableName)) {
        return new File(getSystemDependentPath());
      }
      return null;
    }

    /**
     * Matches only the exact snap path on Linux and does not check that the file exists;
     * createIfInstalled below also requires the file to be present.
     */
    static @Nullable YarnSnapPackage createIfPathMatched(@NotNull String path) {
      if (SystemInfo.isLinux && PATH.equals(path)) {
        return new YarnSnapPackage(PATH);
      }
      return null;
    }

    public static @Nullable YarnSnapPackage createIfInstalled() {
      if (SystemInfo.isLinux && new File(PATH).isFile()) {
        return new YarnSnapPackage(PATH);
      }
      return null;
    }
  }
}
