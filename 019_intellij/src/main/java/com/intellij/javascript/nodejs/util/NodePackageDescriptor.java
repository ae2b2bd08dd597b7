/*
 * Finds on-disk directories of Node packages that match any of a set of accepted package names,
 * for a project and an optional context file. Per name, candidates are gathered from module
 * resolution near the context file, from the project's content roots, and from node_modules next
 * to each indexed project package.json that lists the name. These are then filtered and added to
 * one ordered set shared across all names. For yarn, known install locations are also probed. The
 * public listing methods require read access. The preferred-package helpers take that access
 * themselves and return the first hit.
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
   * Immutable, in the order given. That order decides which name's packages come first in the
   * listing.
   */
  private final List<String> myPackageNames;

  public NodePackageDescriptor(@NotNull String packageName) {
    myPackageNames = Collections.singletonList(packageName);
  }

  public NodePackageDescriptor(@NotNull String... packageNames) {
    // Guava's copyOf takes a defensive copy and rejects null elements, so later changes to the
    // caller's array or list are not seen.
    myPackageNames = ImmutableList.copyOf(packageNames);
  }

  public NodePackageDescriptor(@NotNull List<String> packageNames) {
    myPackageNames = ImmutableList.copyOf(packageNames);
  }

  @NotNull
  public List<String> getPackageNames() {
    return myPackageNames;
  }

  @NotNull
  public NodePackage findPreferredPackage(@NotNull Project project, @Nullable NodeJsInterpreter interpreter,
                                          @Nullable VirtualFile contextFileOrDirectory) {
    return findFirstDirectDependencyPackage(project, interpreter, contextFileOrDirectory);
  }

  @NotNull
  public NodePackage findFirstDirectDependencyPackage(@NotNull Project project, @Nullable NodeJsInterpreter interpreter,
                                                      @Nullable VirtualFile contextFileOrDirectory) {
    // listAvailable asserts read access, so the lookup is wrapped in a read action here. That lets
    // this method be called from any thread.
    return ReadAction.compute(() -> {
      List<NodePackage> packages = listAvailable(project, interpreter, contextFileOrDirectory, true);
      NodePackage pkg = ContainerUtil.getFirstItem(packages);
      // With no match, a package built from an empty path is returned, so callers never receive
      // null.
      return pkg != null ? pkg : new NodePackage("");
    });
  }

  @NotNull
  public final List<NodePackage> listAvailable(@NotNull Project project, @Nullable NodeJsInterpreter interpreter,
                                               @Nullable VirtualFile contextFileOrDirectory) {
    return listAvailable(project, interpreter, contextFileOrDirectory, false);
  }

  @NotNull
  public final List<NodePackage> listAvailable(@NotNull Project project, @Nullable NodeJsInterpreter interpreter,
                                               @Nullable VirtualFile contextFileOrDirectory, boolean directDependenciesInsideProject) {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    // The LinkedHashSet drops duplicates, judged by NodePackage equality, when several names or
    // sources resolve to the same directory. It keeps first-found order, so earlier names and
    // sources come first.
    Set<NodePackage> packages = new LinkedHashSet<>();
    for (String packageName : myPackageNames) {
      listAvailable(packages, packageName, project, interpreter, contextFileOrDirectory, directDependenciesInsideProject);
    }
    return new ArrayList<>(packages);
  }

  private static void listAvailable(@NotNull Set<NodePackage> packages, @NotNull String packageName,
                                    @NotNull Project project, @Nullable NodeJsInterpreter interpreter,
                                    @Nullable VirtualFile contextFileOrDirectory, boolean directDependenciesInsideProject) {
    // Sources are appended in a fixed order: the context file, then content roots, then project
    // package.json files. Hits near the context file therefore lead the list and win in
    // findFirstDirectDependencyPackage.
    List<CompletionModuleInfo> modules = ContainerUtil.newArrayList();
    if (contextFileOrDirectory != null) {
      NodeModuleSearchUtil.findModulesWithName(modules, packageName, contextFileOrDirectory, false, null);
    }
    NodeModuleSearchUtil.findModulesByNameInContentRoots(modules, packageName, project, false, interpreter, true);

    Collection<VirtualFile> packageJsonFiles = Collections.emptyList();
    // The file-name index cannot be queried while indexing runs. The catch covers indexing that
    // starts after this check. In both cases the package.json pass is skipped and only the module
    // searches above contribute.
    if (!DumbService.isDumb(project))
      try {
        packageJsonFiles = FilenameIndex.getVirtualFilesByName(project, "package.json", GlobalSearchScope.projectScope(project));
      }
      catch (IndexNotReadyException e) {
        // index is not available; proceed without project package.json files
      }

    for (VirtualFile packageJson : packageJsonFiles) {
      PackageJsonData data = PackageJsonData.getOrCreate(packageJson);
      // Only package.json files declaring the name are used, and the module is then looked up in
      // their sibling node_modules directory.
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
      if (dir != null && dir.isDirectory()) {
        boolean ok = true;
        // The direct-dependency filter applies only to directories under a content root. Such a
        // module is kept only if the package.json owning its parent node_modules declares the
        // name, as a dependency of any type. If no such package.json is found, or the directory is
        // outside content roots, the module is kept.
        if (directDependenciesInsideProject && JSLibraryUtil.getContentRootForFile(fileIndex, dir) != null) {
          VirtualFile packageJson = NodeModuleUtil.findPackageJsonByNodeModules(dir.getParent());
          if (packageJson != null) {
            PackageJsonData data = PackageJsonData.getOrCreate(packageJson);
            ok = data.isDependencyOfAnyType(packageName);
          }
        }
        if (ok) {
          packages.add(new NodePackage(dir.getPath()));
        }
      }
    }

    // Fixed yarn install locations are probed only for a full listing, never when restricted to
    // direct project dependencies.
    if (!directDependenciesInsideProject && "yarn".equals(packageName)) {
      if (SystemInfo.isWindows) {
        tryAdd(packages, new File("C:\\Program Files (x86)\\Yarn"));
        tryAdd(packages, new File("C:\\Program Files\\Yarn"));
      }
      else {
        tryAdd(packages, new File("/usr/share/yarn"));
        tryAdd(packages, new File("/opt/local/libexec/yarn"));
        File cellarYarnDir = findCellarYarnDir();
        if (cellarYarnDir != null) {
          // listFiles returns null when the directory cannot be read, so that case is treated as
          // having no version subdirectories.
          File[] versions = ObjectUtils.notNull(cellarYarnDir.listFiles(), ArrayUtil.EMPTY_FILE_ARRAY);
          for (File version : versions) {
            // Each version directory is tried as <version>/libexec first. The nested
            // libexec/lib/node_modules/yarn layout is tried only when that fails, so at most one
            // entry is added per version.
            if (!tryAdd(packages, new File(version, "libexec"))) {
              tryAdd(packages, new File(version, "libexec/lib/node_modules/yarn"));
            }
          }
        }
      }
    }
  }

  /**
   * Accepts a directory only if it directly contains a package.json file, and stores its absolute
   * path. Returns true whenever the directory qualifies, even if the set already held an equal
   * package.
   */
  private static boolean tryAdd(@NotNull Set<NodePackage> packages, @NotNull File packageDir) {
    if (packageDir.isDirectory()) {
      File packageJson = new File(packageDir, "package.json");
      if (packageJson.isFile()) {
        packages.add(new NodePackage(packageDir.getAbsolutePath()));
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the first existing Cellar/yarn directory, or null, checking three places in order. The
   * first is relative to the yarn executable on PATH: for /x/bin/yarn it checks /x/Cellar/yarn,
   * and only when the executable's parent is named bin. Next is .linuxbrew/Cellar/yarn under the
   * user home, then /usr/local/Cellar/yarn.
   */
  private static File findCellarYarnDir() {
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

    File yarn = new File(SystemProperties.getUserHome(), ".linuxbrew/Cellar/yarn");
    if (yarn.isDirectory()) {
      return yarn;
    }

    yarn = new File("/usr/local/Cellar/yarn");
    if (yarn.isDirectory()) {
      return yarn;
    }
    return null;
  }
}
