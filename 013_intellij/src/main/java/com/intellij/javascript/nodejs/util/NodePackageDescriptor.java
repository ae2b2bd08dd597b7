/*
 * Describes a Node package by one or more accepted names and finds candidate install directories
 * for it. For each name in order, it searches modules reachable from a context file, the project's
 * content roots, and the node_modules beside project package.json files that list the name. For
 * "yarn" it also checks well-known global install locations. Results are merged into one
 * insertion-ordered set. Listing requires read access, which only findFirstDirectDependencyPackage
 * acquires by itself.
 */
package com.intellij.javascript.nodejs.util;

import com.google.common.collect.ImmutableList;
import com.intellij.execution.configurations.PathEnvironmentVariableUtil;
import com.intellij.javascript.nodejs.CompletionModuleInfo;
import com.intellij.javascript.nodejs.ModuleType;
import com.intellij.javascript.nodejs.NodeModuleSearchUtil;
import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.IndexNotReadyException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SystemProperties;
import com.intellij.util.containers.ContainerUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodePackageDescriptor {
  /**
   * Accepted names in search order; each constructor stores an unmodifiable list.
   */
  private final List<String> myPackageNames;
  /**
   * Null means getHintText builds the hint from the package names.
   */
  private final String myHintText;

  public NodePackageDescriptor(@NotNull String packageName) {
    myPackageNames = Collections.singletonList(packageName);
    myHintText = null;
  }

  public NodePackageDescriptor(@NotNull String... packageNames) {
    myPackageNames = ImmutableList.copyOf(packageNames);
    myHintText = null;
  }

  public NodePackageDescriptor(@NotNull List<String> packageNames) {
    myPackageNames = ImmutableList.copyOf(packageNames);
    myHintText = null;
  }

  public NodePackageDescriptor(@NotNull List<String> packageNames, @Nullable String hintText) {
    myPackageNames = ImmutableList.copyOf(packageNames);
    myHintText = hintText;
  }

  @NotNull
  public List<String> getPackageNames() {
    return myPackageNames;
  }

  @NotNull
  public NodePackage findPreferredPackage(@NotNull Project project,
                                          @Nullable NodeJsInterpreter interpreter,
                                          @Nullable VirtualFile contextFileOrDirectory) {
    // The preferred package is the first one that is a direct dependency, or an empty-path package
    // if there is none.
    NodePackage np = findFirstDirectDependencyPackage(project, interpreter, contextFileOrDirectory);
    return np;
  }

  @NotNull
  public NodePackage createPackage(@NotNull String path) {
    NodePackage np = new NodePackage(path);
    return np;
  }

  @NotNull
  protected NodePackageRef createPackageRef(@NotNull String text) {
    // Goes through createPackage, so subclasses that override it also control the packages behind
    // refs.
    return NodePackageRef.create(createPackage(text));
  }

  @NotNull
  public NodePackage findFirstDirectDependencyPackage(@NotNull Project project,
                                                      @Nullable NodeJsInterpreter interpreter,
                                                      @Nullable VirtualFile contextFileOrDirectory) {
    // Wrapped in a read action because listAvailable asserts read access.
    NodePackage np = ReadAction.compute(() -> {
      List<NodePackage> packages = listAvailable(project, interpreter, contextFileOrDirectory, true);
      NodePackage pkg = ContainerUtil.getFirstItem(packages);
      // When nothing is found, returns a package with an empty path rather than null, as @NotNull
      // requires.
      return pkg != null ? pkg : createPackage("");
    });
    return np;
  }

  @NotNull
  public List<NodePackageRef> listPackageRefs(@NotNull Project project, @Nullable NodeJsInterpreter interpreter,
                                              @Nullable VirtualFile contextFileOrDirectory) {
    List<NodePackage> packages = listAvailable(project, interpreter, contextFileOrDirectory, false);
    List<NodePackageRef> list = ContainerUtil.map(packages, NodePackageRef::create);
    return list;
  }

  @NotNull
  public final List<NodePackage> listAvailable(@NotNull Project project, @Nullable NodeJsInterpreter interpreter,
                                               @Nullable VirtualFile contextFileOrDirectory) {
    // Fixes directDependenciesInsideProject to false, so every found module is listed; being
    // final, subclasses cannot change this.
    List<NodePackage> list = listAvailable(project, interpreter, contextFileOrDirectory, false);
    return list;
  }

  @NotNull
  public List<NodePackage> listAvailable(@NotNull Project project,
                                         @Nullable NodeJsInterpreter interpreter,
                                         @Nullable VirtualFile contextFileOrDirectory,
                                         boolean directDependenciesInsideProject) {
    // Fails fast when called without read access, for example from a background thread outside a
    // read action.
    ApplicationManager.getApplication().assertReadAccessAllowed();
    // The LinkedHashSet drops packages equal to ones already found by an earlier name or source,
    // while keeping first-found order.
    LinkedHashSet<NodePackage> packages = new LinkedHashSet<>();
    for (String packageName : myPackageNames) {
      // Passing this::createPackage lets the static helper build packages through any subclass
      // override.
      listAvailable(packages, packageName, project, interpreter, contextFileOrDirectory, directDependenciesInsideProject, this::createPackage);
    }
    ArrayList<NodePackage> list = new ArrayList<>(packages);
    return list;
  }

  @Nullable
  public String getHintText() {
    if (myHintText != null) {
      return myHintText;
    }
    String pkgText;
    // For example, ["npm", "yarn"] gives "path to npm or yarn package directory", and ["a", "b",
    // "c"] gives "path to a, b or c package directory". An empty name list gives null.
    if (myPackageNames.size() == 1) {
      pkgText = ContainerUtil.getFirstItem(myPackageNames);
    }
    else if (myPackageNames.size() > 1) {
      pkgText = StringUtil.join(myPackageNames.subList(0, myPackageNames.size() - 1), ", ") +
                " or " + ContainerUtil.getLastItem(myPackageNames);
    }
    else {
      return null;
    }
    return "path to " + pkgText + " package directory";
  }

  private static void listAvailable(@NotNull Set<NodePackage> packages,
                                    @NotNull String packageName,
                                    @NotNull Project project,
                                    @Nullable NodeJsInterpreter interpreter,
                                    @Nullable VirtualFile contextFileOrDirectory,
                                    boolean directDependenciesInsideProject,
                                    @NotNull NodePackageProducer packageProducer) {
    List<CompletionModuleInfo> modules = ContainerUtil.newArrayList();
    // The search starting from the context file runs only when a context is supplied; the
    // content-root search below always runs.
    if (contextFileOrDirectory != null) {
      NodeModuleSearchUtil.findModulesWithName(modules, packageName, contextFileOrDirectory, false, null);
    }

    NodeModuleSearchUtil.findModulesByNameInContentRoots(modules, packageName, project, false, interpreter);
    Collection<VirtualFile> packageJsonFiles = Collections.emptyList();
    // The filename index cannot be queried in dumb mode. If it becomes unavailable between this
    // check and the query, the exception is swallowed and the package.json scan is skipped.
    if (!DumbService.isDumb(project)) {
      try {
        packageJsonFiles = FilenameIndex.getVirtualFilesByName(project, "package.json", GlobalSearchScope.projectScope(project));
      }
      catch (IndexNotReadyException ignore) {
      }
    }
    for (VirtualFile packageJson : packageJsonFiles) {
      PackageJsonData data = PackageJsonData.getOrCreate(packageJson);
      // Only package.json files listing the name among their dependencies lead to a lookup in
      // their matching node_modules directory.
      if (data.getAllDependencies().contains(packageName)) {
        VirtualFile nodeModulesDir = NodeModuleUtil.findNodeModulesByPackageJson(packageJson);
        if (nodeModulesDir != null) {
          NodeModuleSearchUtil.findModuleWithNameInDirectory(modules, nodeModulesDir, ModuleType.NODE_MODULES_DIR, packageName);
        }
      }
    }
    ProjectFileIndex fileIndex = ProjectFileIndex.getInstance(project);
    for (CompletionModuleInfo module : modules) {
      VirtualFile dir = module.getVirtualFile();
      // Skips results that have no file or that resolve to a plain file.
      if (dir != null && dir.isDirectory()) {
        boolean ok = true;
        // In direct-dependency mode, a module inside a content root is kept only if the
        // package.json owning its node_modules declares it. Modules outside content roots, or with
        // no owning package.json found, are kept.
        if (directDependenciesInsideProject && JSLibraryUtil.getContentRootForFile(fileIndex, dir) != null) {
          VirtualFile packageJson = NodeModuleUtil.findPackageJsonByNodeModules(dir.getParent());
          if (packageJson != null) {
            PackageJsonData data = PackageJsonData.getOrCreate(packageJson);
            ok = data.isDependencyOfAnyType(packageName);
          }
        }
        if (ok) {
          packages.add(packageProducer.create(dir.getPath()));
        }
      }
    }

    // global yarn detection
    if (!directDependenciesInsideProject && "yarn".equals(packageName)) {
      if (SystemInfo.isWindows) {
        tryAdd(packages, new File("C:\\Program Files (x86)\\Yarn"), packageProducer);
        tryAdd(packages, new File("C:\\Program Files\\Yarn"), packageProducer);
      }
      else {
        tryAdd(packages, new File("/usr/share/yarn"), packageProducer);
        tryAdd(packages, new File("/opt/local/libexec/yarn"), packageProducer); // macports

        // homebrew
        File cellarYarnDir = findCellarYarnDir();
        if (cellarYarnDir != null) {
          // listFiles returns null when the directory can't be read; that case is treated as
          // having no versions.
          File[] versions = ObjectUtils.notNull(cellarYarnDir.listFiles(), ArrayUtil.EMPTY_FILE_ARRAY);
          for (File version : versions) {
            // Each version directory is tried first as libexec, then as the nested
            // libexec/lib/node_modules/yarn layout only if the first lacks a package.json.
            if (!tryAdd(packages, new File(version, "libexec"), packageProducer)) {
              tryAdd(packages, new File(version, "libexec/lib/node_modules/yarn"), packageProducer);
            }
          }
        }
      }
    }
  }

  private static boolean tryAdd(@NotNull Set<NodePackage> packages, @NotNull File packageDir,
                                @NotNull NodePackageProducer packageProducer) {
    // A location counts only if it is a directory containing package.json. It returns true even
    // when an equal package was already in the set.
    if (packageDir.isDirectory()) {
      File packageJson = new File(packageDir, "package.json");
      if (packageJson.isFile()) {
        packages.add(packageProducer.create(packageDir.getAbsolutePath()));
        return true;
      }
    }
    return false;
  }

  @Nullable
  private static File findCellarYarnDir() {
    // If yarn on PATH sits in a "bin" directory, the sibling Cellar/yarn is checked, for example
    // /usr/local/bin/yarn leads to /usr/local/Cellar/yarn.
    File yarnExe = PathEnvironmentVariableUtil.findInPath("yarn");
    if (yarnExe != null) {
      File bin = yarnExe.getParentFile();
      if (bin != null && bin.getName().equals("bin")) {
        File root = bin.getParentFile();
        if (root != null) {
          File yarn = new File(root, "Cellar/yarn");
          if (yarn.isDirectory()) {
            return yarn;
          }
        }
      }
    }

    // linuxbrew
    File yarn = new File(SystemProperties.getUserHome(), ".linuxbrew/Cellar/yarn");
    if (yarn.isDirectory()) {
      return yarn;
    }

    // mac
    yarn = new File("/usr/local/Cellar/yarn");
    if (yarn.isDirectory()) {
      return yarn;
    }

    return null;
  }

  /**
   * Lets the static search helpers create packages through the descriptor's createPackage, passed
   * in as a method reference.
   */
  private interface NodePackageProducer {
    @NotNull
    NodePackage create(@NotNull String value);
  }
}
