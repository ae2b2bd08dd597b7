/*
 * Builds and resolves references to the npm or yarn package manager, and assembles command lines
 * that run that manager's CLI script through a Node.js interpreter. A reference is either a named
 * package or the special "Project" reference. resolveRef and resolvePackageRefOrThrow first swap
 * "Project" for the project's configured reference through the descriptor, then pass it to one
 * shared resolver. createNpmCommandLine picks a package, locates its CLI .js file with
 * getValidNpmCliJsFilePath, and appends the command and arguments before the interpreter's
 * configurator adjusts the line. Whether a package counts as yarn is decided from its path alone,
 * and that one decision selects both the CLI script and the command's option text.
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
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.PathUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NpmUtil {

    /**
     * Package names given to the nested descriptor; "yarn" is also the substring that yarn
     * detection looks for, ignoring case, in paths and reference names.
     */
    public static final String NPM_PACKAGE_NAME = "npm";
    public static final String YARN_PACKAGE_NAME = "yarn";
    public static final String YARN_LOCK_FILENAME = "yarn.lock";

    /**
     * The ampersand marks the mnemonic letter in IntelliJ UI label text.
     */
    public static final String PACKAGE_MANAGER_LABEL = "Package &manager:";
    /**
     * Reference name meaning the package manager configured for the project.
     * dereferenceIfProjectRef replaces it with NpmManager's reference. The match is exact and
     * case-sensitive.
     */
    public static final String PROJECT_PACKAGE_MANAGER_REFERENCE_NAME = "Project";

    /**
     * Shared descriptor with projectField false, so its listPackageRefs includes the "Project"
     * entry. resolveRef and resolvePackageRefOrThrow use it to dereference "Project" before
     * resolving.
     */
    public static final NodePackageDescriptor DESCRIPTOR = new NpmPackageDescriptor(false);
    /**
     * Location of npm's CLI entry script relative to the package directory, joined with the
     * platform separator. WSL packages convert it to forward slashes before use.
     */
    private static final String NPM_CLI_JS_RELATIVE_PATH = "bin" + File.separator + "npm-cli.js";
    private static final String YARN_CLI_JS_RELATIVE_PATH = "bin" + File.separator + "yarn.js";
    /**
     * Resolver shared by both resolve methods. It is built around DESCRIPTOR, with its other two
     * arguments null.
     */
    private static final NodePackageRefResolver RESOLVER = new DefaultNodePackageRefResolver(null, DESCRIPTOR, null);

    /**
     * Only static members and a nested type, so the class is never instantiated.
     */
    private NpmUtil() {
    }

    /**
     * Creates a reference named with the "Project" marker, so isProjectPackageManagerPackageRef
     * returns true for it. If the factory returned null, the reporting helper would throw
     * IllegalStateException.
     */
    @NotNull
    public static NodePackageRef createProjectPackageManagerPackageRef() {
        @NotNull NodePackageRef ref = NodePackageRef.create(PROJECT_PACKAGE_MANAGER_REFERENCE_NAME);
        if (ref == null) {
            NpmUtil.$$$reportNull$$$0(0);
        }
        return ref;
    }

    /**
     * Compares the reference name only, so any reference named exactly "Project" counts, whatever
     * else it holds.
     */
    public static boolean isProjectPackageManagerPackageRef(@NotNull NodePackageRef packageRef) {
        if (packageRef == null) {
            NpmUtil.$$$reportNull$$$0(1);
        }
        return PROJECT_PACKAGE_MANAGER_REFERENCE_NAME.equals(packageRef.getReferenceName());
    }

    /**
     * Builds a settings field bound to interpreterField. With projectField true, the field's own
     * descriptor leaves the "Project" entry out of its listed choices.
     */
    @NotNull
    public static NodePackageField createPackageManagerPackageField(@NotNull NodeJsInterpreterField interpreterField, boolean projectField) {
        if (interpreterField == null) {
            NpmUtil.$$$reportNull$$$0(2);
        }
        NodePackageField field = new NodePackageField(interpreterField, new NpmPackageDescriptor(projectField), null);
        if (field == null) {
            NpmUtil.$$$reportNull$$$0(3);
        }
        return field;
    }

    /**
     * Returns the path of the CLI script to hand to node. WSL packages skip every existence check
     * and get a forward-slash path joined to the package path: a yarn package at
     * /usr/lib/node_modules/yarn gives /usr/lib/node_modules/yarn/bin/yarn.js. Every other package
     * must have a non-empty, valid path, and then findBinCliFile locates the real file. Each
     * failure becomes an ExecutionException carrying a message meant for the user.
     */
    @NotNull
    public static String getValidNpmCliJsFilePath(@NotNull NodePackage packageManagerPkg) throws ExecutionException {
        if (packageManagerPkg == null) {
            NpmUtil.$$$reportNull$$$0(4);
        }
        if (packageManagerPkg instanceof WslNodePackage) {
            if (isYarnAlikePackage(packageManagerPkg)) {
                @NotNull String string = packageManagerPkg.getSystemIndependentPath() + '/' + FileUtil.toSystemIndependentName(YARN_CLI_JS_RELATIVE_PATH);
                if (string == null) {
                    NpmUtil.$$$reportNull$$$0(5);
                }
                return string;
            } else {
                @NotNull String string = packageManagerPkg.getSystemIndependentPath() + '/' + FileUtil.toSystemIndependentName(NPM_CLI_JS_RELATIVE_PATH);
                if (string == null) {
                    NpmUtil.$$$reportNull$$$0(6);
                }
                return string;
            }
        } else if (packageManagerPkg.isEmptyPath()) {
            throw new ExecutionException("Please specify npm or yarn package");
        } else if (!packageManagerPkg.isValid()) {
            throw new ExecutionException("Please correct path to npm or yarn package: no such directory \"" + packageManagerPkg.getSystemDependentPath() + "\"");
        } else {
            @NotNull String string = findBinCliFile(packageManagerPkg);
            if (string == null) {
                NpmUtil.$$$reportNull$$$0(7);
            }
            return string;
        }
    }

    /**
     * A reference that holds a constant package is judged by that package's path. Otherwise the
     * reference name decides, matching "yarn" anywhere and ignoring case, so "Yarn" or
     * "yarn-berry" both count. Objects.requireNonNull throws NullPointerException if the name is
     * null.
     */
    public static boolean isYarnAlikePackageRef(@NotNull NodePackageRef packageManagerPkgRef) {
        if (packageManagerPkgRef == null) {
            NpmUtil.$$$reportNull$$$0(8);
        }
        NodePackage pkg = packageManagerPkgRef.getConstantPackage();
        if (pkg != null) {
            return isYarnAlikePackage(pkg);
        } else {
            return StringUtil.containsIgnoreCase(Objects.requireNonNull(packageManagerPkgRef.getReferenceName()), YARN_PACKAGE_NAME);
        }
    }

    /**
     * Looks at the last path segment first: containing "yarn" in any case, as in
     * /opt/node_modules/yarn or /opt/Yarn-1, is enough. Otherwise a segment exactly "libexec"
     * counts only if the whole path contains lowercase "yarn". So /opt/yarn/libexec gives true,
     * while /opt/libexec and /opt/YARN/libexec give false.
     */
    public static boolean isYarnAlikePackage(@NotNull NodePackage packageManagerPkg) {
        if (packageManagerPkg == null) {
            NpmUtil.$$$reportNull$$$0(9);
        }
        @Nullable String packageName = PathUtil.getFileName(packageManagerPkg.getSystemIndependentPath());
        if (StringUtil.containsIgnoreCase(packageName, YARN_PACKAGE_NAME)) {
            return true;
        } else {
            return "libexec".equals(packageName) && packageManagerPkg.getSystemIndependentPath().contains("yarn");
        }
    }

    /**
     * Picks the fallback relative script path from yarn detection and passes it, with the
     * package's own name, to findBinFile. A null result becomes an ExecutionException naming the
     * package directory. Otherwise the file's absolute path is returned.
     */
    @NotNull
    private static String findBinCliFile(@NotNull NodePackage pkg) throws ExecutionException {
        if (pkg == null) {
            NpmUtil.$$$reportNull$$$0(10);
        }
        String failoverBinRelativePath = isYarnAlikePackage(pkg) ? YARN_CLI_JS_RELATIVE_PATH : NPM_CLI_JS_RELATIVE_PATH;
        File binFile = pkg.findBinFile(pkg.getName(), failoverBinRelativePath);
        if (binFile == null) {
            throw new ExecutionException("Please specify npm or yarn package: cannot find binary file inside " +
                    '\'' + pkg.getSystemDependentPath() + "' directory");
        } else {
            @NotNull String absolutePath = binFile.getAbsolutePath();
            if (absolutePath == null) {
                NpmUtil.$$$reportNull$$$0(11);
            }
            return absolutePath;
        }
    }

    /**
     * Dereferences "Project" to the project's configured reference, then resolves through the
     * shared resolver. The result may be null, unlike resolvePackageRefOrThrow, so callers must
     * check it.
     */
    @Nullable
    public static NodePackage resolveRef(@NotNull NodePackageRef ref, @NotNull Project project,
                                         @Nullable NodeJsInterpreter interpreter) {
        if (ref == null) {
            NpmUtil.$$$reportNull$$$0(12);
        }
        if (project == null) {
            NpmUtil.$$$reportNull$$$0(13);
        }
        return RESOLVER.resolve(DESCRIPTOR.dereferenceIfProjectRef(project, ref), interpreter);
    }

    /**
     * Without a project, a "Project" reference cannot be dereferenced and is rejected. With a
     * project, it is swapped first. A blank identifier and an unresolvable reference each become
     * an ExecutionException, so callers get either a package or a user-facing message.
     */
    @NotNull
    public static NodePackage resolvePackageRefOrThrow(@NotNull NodePackageRef packageRef, @Nullable Project project,
                                                       @Nullable NodeJsInterpreter interpreter) throws ExecutionException {
        if (packageRef == null) {
            NpmUtil.$$$reportNull$$$0(14);
        }
        if (project != null) {
            packageRef = DESCRIPTOR.dereferenceIfProjectRef(project, packageRef);
        } else if (isProjectPackageManagerPackageRef(packageRef)) {
            throw new ExecutionException("Project npm package cannot be referenced here");
        }
        // Runs after dereferencing, so a project whose configured reference has a blank identifier
        // also fails here with "Unspecified package manager".
        if (StringUtil.isEmptyOrSpaces(packageRef.getIdentifier())) {
            throw new ExecutionException("Unspecified package manager");
        }
        @NotNull NodePackage npmPkg = RESOLVER.resolve(packageRef, interpreter);
        if (npmPkg == null) {
            throw new ExecutionException("Cannot resolve '" + packageRef.getIdentifier() + "' package manager");
        }
        if (npmPkg == null) {
            NpmUtil.$$$reportNull$$$0(15);
        }
        return npmPkg;
    }

    /**
     * With a project, the package comes from NpmManager's getPackageOrThrow for this interpreter.
     * Without one, the interpreter's bundled npm is used: a local interpreter's npm directory, or
     * for WSL the "npm" reference resolved through WslNodePackage. Any other interpreter type, or
     * a null WSL result, gives an ExecutionException naming the interpreter. The package-taking
     * overload then builds the line.
     */
    @NotNull
    public static GeneralCommandLine createNpmCommandLine(@Nullable Project project, @Nullable File workingDir, @NotNull NodeJsInterpreter interpreter,
                                                          @NotNull NpmCommand command, @NotNull List<String> arguments)
            throws ExecutionException {
        if (interpreter == null) {
            NpmUtil.$$$reportNull$$$0(16);
        }
        if (command == null) {
            NpmUtil.$$$reportNull$$$0(17);
        }
        if (arguments == null) {
            NpmUtil.$$$reportNull$$$0(18);
        }
        NodePackage pkg;
        if (project != null) {
            pkg = NpmManager.getInstance(project).getPackageOrThrow(interpreter);
        } else {
            if (interpreter instanceof NodeJsLocalInterpreter) {
                pkg = new NodePackage(((NodeJsLocalInterpreter)interpreter).getNpmPackageDir());
            } else if (interpreter instanceof WslNodeInterpreter) {
                pkg = WslNodePackage.resolvePackageRefAsWsl((WslNodeInterpreter)interpreter, NodePackageRef.create(NPM_PACKAGE_NAME));
            } else {
                pkg = null;
            }
            if (pkg == null) {
                throw new ExecutionException("No bundled npm detected for " + interpreter.getReferenceName());
            }
        }
        @NotNull GeneralCommandLine line = createNpmCommandLine(workingDir, interpreter, pkg, command, arguments);
        if (line == null) {
            NpmUtil.$$$reportNull$$$0(19);
        }
        return line;
    }

    /**
     * Keeps callers typed to NodeJsLocalInterpreter working. The cast to NodeJsInterpreter selects
     * the general overload above; without it, the call would bind back to this method and recurse.
     */
    @Deprecated
    @NotNull
    public static GeneralCommandLine createNpmCommandLine(@Nullable Project project,
                                                          @Nullable File workingDir,
                                                          @NotNull NodeJsLocalInterpreter interpreter,
                                                          @NotNull NpmCommand command,
                                                          @NotNull List<String> arguments)
            throws ExecutionException {
        if (interpreter == null) {
            NpmUtil.$$$reportNull$$$0(20);
        }
        if (command == null) {
            NpmUtil.$$$reportNull$$$0(21);
        }
        if (arguments == null) {
            NpmUtil.$$$reportNull$$$0(22);
        }
        @NotNull GeneralCommandLine line = createNpmCommandLine(project, workingDir, (NodeJsInterpreter)interpreter, command, arguments);
        if (line == null) {
            NpmUtil.$$$reportNull$$$0(23);
        }
        return line;
    }

    /**
     * Sets a console parent environment, UTF-8 and an optional working directory. The parameters
     * come in a fixed order: script path, the command's CLI option for npm or yarn, then the
     * arguments as given. For example, a yarn package with arguments ["--dev"] yields
     * [.../bin/yarn.js, yarn option, --dev]. The interpreter's configurator runs last, after all
     * parameters are in place.
     */
    @NotNull
    public static GeneralCommandLine createNpmCommandLine(@Nullable File workingDir,
                                                          @NotNull NodeJsInterpreter interpreter,
                                                          @NotNull NodePackage npmPackage,
                                                          @NotNull NpmCommand command, @NotNull List<String> arguments)
            throws ExecutionException {
        if (interpreter == null) {
            NpmUtil.$$$reportNull$$$0(24);
        }
        if (npmPackage == null) {
            NpmUtil.$$$reportNull$$$0(25);
        }
        if (command == null) {
            NpmUtil.$$$reportNull$$$0(26);
        }
        if (arguments == null) {
            NpmUtil.$$$reportNull$$$0(27);
        }
        GeneralCommandLine commandLine = new GeneralCommandLine();
        commandLine.withParentEnvironmentType(GeneralCommandLine.ParentEnvironmentType.CONSOLE);
        commandLine.withCharset(StandardCharsets.UTF_8);
        if (workingDir != null) {
            commandLine.withWorkDirectory(workingDir);
        }
        // Throws before any parameter is added if the package path is empty, missing or has no CLI
        // script.
        @NotNull String cliJsFilePath = getValidNpmCliJsFilePath(npmPackage);
        commandLine.addParameter(cliJsFilePath);
        // Computed separately from the script lookup, but from the same path rule, so the option
        // text always matches the chosen script.
        boolean yarn = isYarnAlikePackage(npmPackage);
        commandLine.addParameter(command.getCliOption(yarn));
        commandLine.addParameters(arguments);
        NodeCommandLineConfigurator.find(interpreter).configure(commandLine);
        if (commandLine == null) {
            NpmUtil.$$$reportNull$$$0(28);
        }
        return commandLine;
    }

    private static /* synthetic */ void $$$reportNull$$$0(int n) {
        String string;
        Object[] objectArray;
        switch (n) {
            case 1:
            case 2:
            case 4:
            case 8:
            case 9:
            case 10:
            case 12:
            case 13:
            case 14:
            case 16:
            case 17:
            case 18:
            case 20:
            case 21:
            case 22:
            case 24:
            case 25:
            case 26:
            case 27: {
                string = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
                break;
            }
            default: {
                string = "@NotNull method %s.%s must not return null";
            }
        }
        // Argument messages have three placeholders (parameter, class, method); return messages
        // have two (class, method).
        switch (n) {
            case 1:
            case 2:
            case 4:
            case 8:
            case 9:
            case 10:
            case 12:
            case 13:
            case 14:
            case 16:
            case 17:
            case 18:
            case 20:
            case 21:
            case 22:
            case 24:
            case 25:
            case 26:
            case 27: {
                objectArray = new Object[3];
                break;
            }
            default: {
                objectArray = new Object[2];
            }
        }
        // First slot: the parameter name for argument cases, the class path for return cases
        // through the default branch.
        switch (n) {
            case 1:
            case 14: {
                objectArray[0] = "packageRef";
                break;
            }
            case 2: {
                objectArray[0] = "interpreterField";
                break;
            }
            case 4:
            case 9: {
                objectArray[0] = "packageManagerPkg";
                break;
            }
            case 8: {
                objectArray[0] = "packageManagerPkgRef";
                break;
            }
            case 10: {
                objectArray[0] = "pkg";
                break;
            }
            case 12: {
                objectArray[0] = "ref";
                break;
            }
            case 13: {
                objectArray[0] = "project";
                break;
            }
            case 16:
            case 20:
            case 24: {
                objectArray[0] = "interpreter";
                break;
            }
            case 17:
            case 21:
            case 26: {
                objectArray[0] = "command";
                break;
            }
            case 18:
            case 22:
            case 27: {
                objectArray[0] = "arguments";
                break;
            }
            case 25: {
                objectArray[0] = "npmPackage";
                break;
            }
            default: {
                objectArray[0] = "com/intellij/javascript/nodejs/npm/NpmUtil";
            }
        }
        // Second slot: the class path for argument cases, otherwise the name of the method that
        // returned null. The default branch covers index 0, from
        // createProjectPackageManagerPackageRef.
        switch (n) {
            case 1:
            case 2:
            case 4:
            case 8:
            case 9:
            case 10:
            case 12:
            case 13:
            case 14:
            case 16:
            case 17:
            case 18:
            case 20:
            case 21:
            case 22:
            case 24:
            case 25:
            case 26:
            case 27: {
                objectArray[1] = "com/intellij/javascript/nodejs/npm/NpmUtil";
                break;
            }
            case 3: {
                objectArray[1] = "createPackageManagerPackageField";
                break;
            }
            case 5:
            case 6:
            case 7: {
                objectArray[1] = "getValidNpmCliJsFilePath";
                break;
            }
            case 11: {
                objectArray[1] = "findBinCliFile";
                break;
            }
            case 15: {
                objectArray[1] = "resolvePackageRefOrThrow";
                break;
            }
            case 19:
            case 23:
            case 28: {
                objectArray[1] = "createNpmCommandLine";
                break;
            }
            default: {
                objectArray[1] = "createProjectPackageManagerPackageRef";
            }
        }
        // Third slot, filled only for argument cases. Return cases fall to the default branch and
        // leave their two-slot array alone.
        switch (n) {
            case 1: {
                objectArray[2] = "isProjectPackageManagerPackageRef";
                break;
            }
            case 2: {
                objectArray[2] = "createPackageManagerPackageField";
                break;
            }
            case 4: {
                objectArray[2] = "getValidNpmCliJsFilePath";
                break;
            }
            case 8: {
                objectArray[2] = "isYarnAlikePackageRef";
                break;
            }
            case 9: {
                objectArray[2] = "isYarnAlikePackage";
                break;
            }
            case 10: {
                objectArray[2] = "findBinCliFile";
                break;
            }
            case 12:
            case 13: {
                objectArray[2] = "resolveRef";
                break;
            }
            case 14: {
                objectArray[2] = "resolvePackageRefOrThrow";
                break;
            }
            case 16:
            case 17:
            case 18:
            case 20:
            case 21:
            case 22:
            case 24:
            case 25:
            case 26:
            case 27: {
                objectArray[2] = "createNpmCommandLine";
                break;
            }
            default: {
                break;
            }
        }
        String string2 = String.format(string, objectArray);
        // The same argument index set decides the exception type; every other index falls through
        // to IllegalStateException.
        switch (n) {
            case 1:
            case 2:
            case 4:
            case 8:
            case 9:
            case 10:
            case 12:
            case 13:
            case 14:
            case 16:
            case 17:
            case 18:
            case 20:
            case 21:
            case 22:
            case 24:
            case 25:
            case 26:
            case 27: {
                throw new IllegalArgumentException(string2);
            }
        }
        throw new IllegalStateException(string2);
    }

    /**
     * Descriptor naming npm and yarn as the known package manager packages. Its flag controls
     * whether the "Project" entry is listed.
     */
    private static class NpmPackageDescriptor extends NodePackageDescriptor {

        /**
         * True when the descriptor backs the project-level field, which suppresses the "Project"
         * choice in listPackageRefs.
         */
        private final boolean myProjectField;

        NpmPackageDescriptor(boolean projectField) {
            super(NPM_PACKAGE_NAME, YARN_PACKAGE_NAME);
            myProjectField = projectField;
        }

        @NotNull
        @Override
        public NodePackageRef createPackageRef(@NotNull String text) {
            if (text == null) {
                NpmPackageDescriptor.$$$reportNull$$$0(0);
            }
            if (getPackageNames().contains(text) || PROJECT_PACKAGE_MANAGER_REFERENCE_NAME.equals(text)) {
                @NotNull NodePackageRef ref = NodePackageRef.create(text);
                if (ref == null) {
                    NpmPackageDescriptor.$$$reportNull$$$0(1);
                }
                return ref;
            } else {
                @NotNull NodePackageRef ref = super.createPackageRef(text);
                if (ref == null) {
                    NpmPackageDescriptor.$$$reportNull$$$0(2);
                }
                return ref;
            }
        }

        @NotNull
        @Override
        public NodePackageRef dereferenceIfProjectRef(@NotNull Project project, @NotNull NodePackageRef ref) {
            if (project == null) {
                NpmPackageDescriptor.$$$reportNull$$$0(3);
            }
            if (ref == null) {
                NpmPackageDescriptor.$$$reportNull$$$0(4);
            }
            if (isProjectPackageManagerPackageRef(ref)) {
                @NotNull NodePackageRef packageRef = NpmManager.getInstance(project).getPackageRef();
                if (packageRef == null) {
                    NpmPackageDescriptor.$$$reportNull$$$0(5);
                }
                return packageRef;
            } else {
                if (ref == null) {
                    NpmPackageDescriptor.$$$reportNull$$$0(6);
                }
                return ref;
            }
        }

        @NotNull
        @Override
        public List<NodePackageRef> listPackageRefs(@NotNull Project project, @Nullable NodeJsInterpreter interpreter,
                                                    @Nullable VirtualFile contextFileOrDirectory) {
            if (project == null) {
                NpmPackageDescriptor.$$$reportNull$$$0(7);
            }
            List<NodePackageRef> result = new ArrayList<>();
            if (!myProjectField) {
                result.add(createProjectPackageManagerPackageRef());
            }
            for (String pkgName : getPackageNames()) {
                result.add(NodePackageRef.create(pkgName));
            }
            // For a local interpreter, compares the parent of its bundled npm directory with its
            // global node_modules directory, both as system-independent strings. For example, npm
            // at /usr/lib/node_modules/npm gives /usr/lib/node_modules. If that equals the global
            // path, the base class is called with no interpreter. A null global directory never
            // matches.
            if (interpreter instanceof NodeJsLocalInterpreter) {
                final NodeJsLocalInterpreter localInterpreter = (NodeJsLocalInterpreter)interpreter;
                String bundledNodeModules = FileUtil.toSystemIndependentName(PathUtil.getParentPath(localInterpreter.getNpmPackageDir()));
                VirtualFile dir = localInterpreter.getGlobalNodeModulesVirtualDir();
                String globalNodeModules = dir != null ? dir.getPath() : null;
                if (bundledNodeModules.equals(globalNodeModules)) {
                    interpreter = null;
                }
            }
            List<NodePackageRef> refs = super.listPackageRefs(project, interpreter, contextFileOrDirectory);
            result.addAll(refs);
            if (result == null) {
                NpmPackageDescriptor.$$$reportNull$$$0(8);
            }
            return result;
        }

        private static /* synthetic */ void $$$reportNull$$$0(int n) {
            String string;
            Object[] objectArray;
            switch (n) {
                case 1:
                case 2:
                case 5:
                case 6:
                case 8: {
                    string = "@NotNull method %s.%s must not return null";
                    break;
                }
                default: {
                    string = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
                }
            }
            switch (n) {
                case 1:
                case 2:
                case 5:
                case 6:
                case 8: {
                    objectArray = new Object[2];
                    break;
                }
                default: {
                    objectArray = new Object[3];
                }
            }
            switch (n) {
                case 1:
                case 2:
                case 5:
                case 6:
                case 8: {
                    objectArray[0] = "com/intellij/javascript/nodejs/npm/NpmUtil$NpmPackageDescriptor";
                    break;
                }
                case 3:
                case 7: {
                    objectArray[0] = "project";
                    break;
                }
                case 4: {
                    objectArray[0] = "ref";
                    break;
                }
                default: {
                    objectArray[0] = "text";
                }
            }
            switch (n) {
                case 1:
                case 2: {
                    objectArray[1] = "createPackageRef";
                    break;
                }
                case 5:
                case 6: {
                    objectArray[1] = "dereferenceIfProjectRef";
                    break;
                }
                case 8: {
                    objectArray[1] = "listPackageRefs";
                    break;
                }
                default: {
                    objectArray[1] = "com/intellij/javascript/nodejs/npm/NpmUtil$NpmPackageDescriptor";
                }
            }
            // Return cases keep a two-slot array, so they skip the third slot. Index 0 falls to
            // the default branch and names createPackageRef.
            switch (n) {
                case 1:
                case 2:
                case 5:
                case 6:
                case 8: {
                    break;
                }
                case 3:
                case 4: {
                    objectArray[2] = "dereferenceIfProjectRef";
                    break;
                }
                case 7: {
                    objectArray[2] = "listPackageRefs";
                    break;
                }
                default: {
                    objectArray[2] = "createPackageRef";
                }
            }
            String string2 = String.format(string, objectArray);
            switch (n) {
                case 1:
                case 2:
                case 5:
                case 6:
                case 8: {
                    throw new IllegalStateException(string2);
                }
            }
            throw new IllegalArgumentException(string2);
        }
    }
}
