/*
 * Builds the list of npm, yarn and pnpm package locations offered for a project and interpreter,
 * and turns paths and text into package objects. listPackageRefs collects references from several
 * sources in a fixed order. Those sources are an optional project package-manager reference, the
 * names given to the superclass, the superclass's own lookup, fixed system-wide yarn directories
 * and Homebrew Cellar installs, and pnpm references from a separate descriptor. Every directory
 * found on disk goes through tryAdd, which accepts it only when it holds a package.json and then
 * builds the package via createPackage.
 */
package com.intellij.javascript.nodejs.npm;

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.javascript.nodejs.util.NodePackageDescriptor;
import com.intellij.javascript.nodejs.util.NodePackageRef;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.EnvironmentUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.PathUtil;
import com.intellij.util.containers.ContainerUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class NpmPackageDescriptor extends NodePackageDescriptor {

  /**
   * When false, listPackageRefs puts the project package-manager reference at the head of its
   * result.
   */
  private final boolean myProjectField;
  /**
   * Separate descriptor used only by listPnpmPackages, so pnpm locations come from its own lookup
   * rather than this descriptor's names.
   */
  private final NodePackageDescriptor myPnpmDescriptor = new NodePackageDescriptor("pnpm");

  NpmPackageDescriptor(boolean projectField) {
    super("npm", "yarn");
    myProjectField = projectField;
  }

  @Override
  public @NotNull NodePackageRef createPackageRef(@NotNull String text) {
    NodePackageRef ref;
    // Known names and the literal "Project" become plain name references instead of going through
    // the superclass's handling.
    if (getPackageNames().contains(text) || "Project".equals(text)) {
      ref = NodePackageRef.create(text);
    } else {
      ref = super.createPackageRef(text);
    }
    return ref;
  }

  @Override
  public @NotNull NodePackage createPackage(@NotNull String path) {
    // A path recognised as a yarn snap package yields that special package; any other path is
    // built by the superclass.
    NpmUtil.YarnSnapPackage yarnSnapPkg = NpmUtil.YarnSnapPackage.createIfPathMatched(path);
    NodePackage np = yarnSnapPkg != null ? yarnSnapPkg : super.createPackage(path);
    return np;
  }

  @Override
  public @NotNull NodePackageRef dereferenceIfProjectRef(@NotNull Project project, @NotNull NodePackageRef ref) {
    // A project reference resolves to whatever NpmManager currently holds for the project; any
    // other reference is returned unchanged.
    if (NpmUtil.isProjectPackageManagerPackageRef(ref)) {
      NodePackageRef packageRef = NpmManager.getInstance(project).getPackageRef();
      return packageRef;
    }
    return ref;
  }

  @Override
  public @NotNull List<NodePackageRef> listPackageRefs(
    @NotNull Project project,
    @Nullable NodeJsInterpreter interpreter,
    @Nullable VirtualFile contextFileOrDirectory
  ) {
    // Result order is project reference (if any), bare names, superclass references, new
    // system-wide installs, then pnpm references last.
    List<NodePackageRef> result = new ArrayList<>();
    if (!myProjectField) {
      result.add(NpmUtil.createProjectPackageManagerPackageRef());
    }
    for (String pkgName : getPackageNames()) {
      result.add(NodePackageRef.create(pkgName));
    }

    // pnpm is listed with the original interpreter, before the interpreter may be cleared below.
    List<NodePackageRef> pnpmRefs = listPnpmPackages(project, interpreter, contextFileOrDirectory);

    if (interpreter instanceof NodeJsLocalInterpreter) {
      NodeJsLocalInterpreter localInterpreter = (NodeJsLocalInterpreter) interpreter;
      // Parent of the bundled npm package directory; for example, ".../lib/node_modules/npm" gives
      // ".../lib/node_modules".
      String bundledNodeModules = FileUtil.toSystemIndependentName(PathUtil.getParentPath(localInterpreter.getNpmPackageDir()));
      VirtualFile dir = localInterpreter.getGlobalNodeModulesVirtualDir();
      String globalNodeModules = dir != null ? dir.getPath() : null;
      if (bundledNodeModules.equals(globalNodeModules)) {
        // the global node_modules is the one holding the bundled npm: don't list interpreter-specific packages
        interpreter = null;
      }
    }

    List<NodePackageRef> refs = super.listPackageRefs(project, interpreter, contextFileOrDirectory);
    result.addAll(refs);

    List<NodePackage> systemPackages = detectSystemWideInstallations(ObjectUtils.tryCast(interpreter, NodeJsLocalInterpreter.class));
    for (NodePackage systemPkg : systemPackages) {
      NodePackageRef systemPkgRef = NodePackageRef.create(systemPkg);
      // System installs already found by earlier sources are not added twice.
      if (!result.contains(systemPkgRef)) {
        result.add(systemPkgRef);
      }
    }

    result.addAll(pnpmRefs);

    return result;
  }

  private @NotNull List<NodePackageRef> listPnpmPackages(
    @NotNull Project project,
    @Nullable NodeJsInterpreter interpreter,
    @Nullable VirtualFile contextFileOrDirectory
  ) {
    List<NodePackageRef> packageRefs = myPnpmDescriptor.listPackageRefs(project, interpreter, contextFileOrDirectory);
    List<NodePackage> brewPackages = listBrewInstallations("pnpm");
    List<NodePackageRef> brewPackageRefs = ContainerUtil.map(brewPackages, NodePackageRef::create);
    List<NodePackageRef> merged = ContainerUtil.concat(packageRefs, brewPackageRefs);
    return merged;
  }

  private @NotNull List<NodePackage> listBrewInstallations(@NotNull String packageName) {
    if (!SystemInfo.isUnix) {
      return Collections.emptyList();
    }
    String cellarDirPath = findCellarDirPath();
    File formulaDir = new File(cellarDirPath, packageName);
    if (!formulaDir.isDirectory()) {
      return Collections.emptyList();
    }
    // listFiles returns null on an I/O error, which is treated as no versions. Each entry is taken
    // as one version directory.
    File[] versions = ObjectUtils.notNull(formulaDir.listFiles(), ArrayUtilRt.EMPTY_FILE_ARRAY);
    List<NodePackage> result = new ArrayList<>();
    for (File version : versions) {
      // the package sits either directly in libexec or in its node_modules
      if (!tryAdd(result, new File(version, "libexec"))) {
        tryAdd(result, new File(version, "libexec/lib/node_modules/" + packageName));
      }
    }
    return result;
  }

  private static @NotNull String findCellarDirPath() {
    // HOMEBREW_CELLAR overrides the default Cellar location, which differs between Linux and other
    // Unix systems.
    String cellarPath = EnvironmentUtil.getValue("HOMEBREW_CELLAR");
    if (cellarPath == null) {
      cellarPath = SystemInfo.isLinux ? "/home/linuxbrew/.linuxbrew/Cellar" : "/usr/local/Cellar";
    }
    return cellarPath;
  }

  private @NotNull List<NodePackage> detectSystemWideInstallations(@Nullable NodeJsLocalInterpreter interpreter) {
    List<NodePackage> result = new ArrayList<>();
    // Windows checks two fixed Yarn directories; other systems check two fixed directories plus
    // Homebrew yarn installs.
    if (SystemInfo.isWindows) {
      tryAdd(result, new File("C:\\Program Files (x86)\\Yarn"));
      tryAdd(result, new File("C:\\Program Files\\Yarn"));
    } else {
      tryAdd(result, new File("/usr/share/yarn"));
      tryAdd(result, new File("/opt/local/libexec/yarn"));
      result.addAll(listBrewInstallations("yarn"));
    }
    // Snap yarn is considered only for a snap-installed local interpreter. createIfInstalled may
    // yield null, hence addIfNotNull.
    if (interpreter != null && interpreter.isSnapInstallation()) {
      ContainerUtil.addIfNotNull(result, NpmUtil.YarnSnapPackage.createIfInstalled());
    }
    return result;
  }

  private boolean tryAdd(@NotNull List<NodePackage> packages, @NotNull File packageDir) {
    // A directory counts only if it contains a package.json file. Its absolute path goes through
    // createPackage, so yarn snap paths are still recognised.
    if (packageDir.isDirectory()) {
      File packageJson = new File(packageDir, "package.json");
      if (packageJson.isFile()) {
        packages.add(createPackage(packageDir.getAbsolutePath()));
        return true;
      }
    }
    return false;
  }
}
