/*
 * Describes one or more acceptable Node package names and finds directories on disk where those
 * packages are installed. For each name it gathers candidate modules from the context file, from
 * content roots, and from node_modules next to project package.json files that declare the name;
 * for yarn it also checks fixed install locations and a Cellar directory. Local results come
 * before global ones, and linked sets drop repeated entries. findFirstDirectDependencyPackage
 * picks the first candidate, and getHintText describes the accepted names.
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
import com.intellij.util.Function;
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
   * Package names in priority order, held in an immutable list; the search visits them in this
   * order.
   */
  private final List<String> myPackageNames;
  /**
   * Explicit hint; when null, getHintText builds one from the package names.
   */
  private final String myHintText;

  public NodePackageDescriptor(@NotNull String packageName) {
    myPackageNames = Collections.singletonList(packageName);
    myHintText = null;
  }

  public NodePackageDescriptor(@NotNull String... packageNames) {
    // Guava's ImmutableList.copyOf throws NullPointerException on a null element, so every stored
    // name is non-null.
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
    return findFirstDirectDependencyPackage(project, interpreter, contextFileOrDirectory);
  }

  @NotNull
  public NodePackage createPackage(@NotNull String path) {
    return new NodePackage(path);
  }

  @NotNull
  public NodePackageRef createPackageRef(@NotNull String text) {
    return NodePackageRef.create(createPackage(text));
  }

  @NotNull
  public NodePackageRef dereferenceIfProjectRef(@NotNull Project project, @NotNull NodePackageRef ref) {
    // Returns the given reference unchanged; this class resolves no project-level reference.
    return ref;
  }

  @NotNull
  public NodePackage findFirstDirectDependencyPackage(
    @NotNull Project project,
    @Nullable NodeJsInterpreter interpreter,
    @Nullable VirtualFile contextFileOrDirectory
  ) {
    // Index and virtual file access run inside a read action; when nothing is found, a package
    // with an empty path is returned instead of null.
    return ReadAction.compute(() -> {
      List<NodePackage> packages = listAvailable(project, interpreter, contextFileOrDirectory, true);
      NodePackage pkg = ContainerUtil.getFirstItem(packages);
      return pkg != null ? pkg : createPackage("");
    });
  }

  @NotNull
  public List<NodePackageRef> listPackageRefs(
    @NotNull Project project,
    @Nullable NodeJsInterpreter interpreter,
    @Nullable VirtualFile contextFileOrDirectory
  ) {
    List<NodePackage> packages = listAvailable(project, interpreter, contextFileOrDirectory, false);
    // The cast selects the overload of ContainerUtil.map that takes IntelliJ's Function type.
    return ContainerUtil.map(packages, (Function<NodePackage, NodePackageRef>)NodePackageRef::create);
  }

  @NotNull
  public final List<NodePackage> listAvailable(@NotNull Project project,
                                               @Nullable NodeJsInterpreter interpreter,
                                               @Nullable VirtualFile contextFileOrDirectory) {
    // Unfiltered search: modules are kept whether or not a package.json declares them as
    // dependencies.
    return listAvailable(project, interpreter, contextFileOrDirectory, false);
  }

  @NotNull
  public List<NodePackage> listAvailable(@NotNull Project project,
                                         @Nullable NodeJsInterpreter interpreter,
                                         @Nullable VirtualFile contextFileOrDirectory,
                                         boolean directDependenciesInsideProject) {
    // Two insertion-ordered sets keep the first occurrence of each package, so local and global
    // results stay separate and in search order.
    Set<NodePackage> packages = new LinkedHashSet<>();
    Set<NodePackage> globalPackages = new LinkedHashSet<>();
    for (String packageName : myPackageNames) {
      // Each name is searched in its own read action, adding to the shared sets.
      ReadAction.run(() -> listAvailable(
        packages, globalPackages, packageName, project, interpreter, contextFileOrDirectory, directDependenciesInsideProject,
        this::createPackage
      ));
    }
    // Local packages for all names precede global ones; for names [a, b] with a local at X, b
    // local at Y and a global at G, the result is [X, Y, G].
    return ContainerUtil.concat(new ArrayList<>(packages), new ArrayList<>(globalPackages));
  }

  @Nullable
  public String getHintText() {
    if (myHintText != null) {
      return myHintText;
    }
    String pkgText;
    if (myPackageNames.size() == 1) {
      pkgText = ContainerUtil.getFirstItem(myPackageNames);
    }
    else if (myPackageNames.size() > 1) {
      // For names [a, b, c] this yields "a, b or c"; an empty list falls through to a null hint.
      pkgText = StringUtil.join(myPackageNames.subList(0, myPackageNames.size() - 1), ", ") + " or "
              + ContainerUtil.getLastItem(myPackageNames);
    }
    else {
      return null;
    }
    return "path to " + pkgText + " package directory";
  }

  private static void listAvailable(@NotNull Set<NodePackage> packages,
                                    @NotNull Set<NodePackage> globalPackages,
                                    @NotNull String packageName,
                                    @NotNull Project project,
                                    @Nullable NodeJsInterpreter interpreter,
                                    @Nullable VirtualFile contextFileOrDirectory,
                                    boolean directDependenciesInsideProject,
                                    @NotNull NodePackageProducer packageProducer) {
    List<CompletionModuleInfo> modules = ContainerUtil.newArrayList();
    // The upward module search runs only when a context file or directory is given.
    if (contextFileOrDirectory != null) {
      NodeModuleSearchUtil.findModulesWithName(modules, packageName, contextFileOrDirectory, false, null);
    }
    NodeModuleSearchUtil.findModulesByNameInContentRoots(modules, packageName, project, false, interpreter);
    Collection<VirtualFile> packageJsonFiles = Collections.emptyList();
    // The index is skipped while indexing is in progress, and IndexNotReadyException is swallowed;
    // either way packageJsonFiles stays empty and the other sources still count.
    if (!DumbService.isDumb(project)) {
      try {
        packageJsonFiles = FilenameIndex.getVirtualFilesByName(project, "package.json", GlobalSearchScope.projectScope(project));
      }
      catch (IndexNotReadyException ignore) {
      }
    }
    for (VirtualFile packageJson : packageJsonFiles) {
      PackageJsonData data = PackageJsonData.getOrCreate(packageJson);
      // Only package.json files that list the package in some dependency section contribute their
      // node_modules directory.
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
      // Modules without a backing directory are skipped, since a package is identified by its
      // directory path.
      if (dir == null || !dir.isDirectory()) {
        continue;
      }
      boolean ok = true;
      // With filtering on, a directory inside a content root is kept only if the package.json
      // owning its parent node_modules declares the package; directories outside content roots, or
      // with no such package.json, pass.
      if (directDependenciesInsideProject) {
        if (JSLibraryUtil.getContentRootForFile(fileIndex, dir) != null) {
          VirtualFile packageJson = NodeModuleUtil.findPackageJsonByNodeModules(dir.getParent());
          if (packageJson != null) {
            PackageJsonData data = PackageJsonData.getOrCreate(packageJson);
            ok = data.isDependencyOfAnyType(packageName);
          }
        }
      }
      if (ok) {
        NodePackage pkg = packageProducer.create(dir.getPath());
        // Globally installed modules and global-folder modules go to the global set, which is
        // listed last.
        if (module.getType() == ModuleType.GLOBALLY_INSTALLED ||
            module.getType() == ModuleType.GLOBAL_FOLDER) {
          globalPackages.add(pkg);
        }
        else {
          packages.add(pkg);
        }
      }
    }

    // The yarn fallback locations are checked only for unfiltered searches, and every hit counts
    // as global.
    if (!directDependenciesInsideProject && "yarn".equals(packageName)) {
      if (SystemInfo.isWindows) {
        tryAdd(globalPackages, new File("C:\\Program Files (x86)\\Yarn"), packageProducer);
        tryAdd(globalPackages, new File("C:\\Program Files\\Yarn"), packageProducer);
      }
      else {
        tryAdd(globalPackages, new File("/usr/share/yarn"), packageProducer);
        tryAdd(globalPackages, new File("/opt/local/libexec/yarn"), packageProducer);
        File cellarYarnDir = findCellarYarnDir();
        if (cellarYarnDir != null) {
          //noinspection ConstantConditions
          for (File version : ObjectUtils.notNull(cellarYarnDir.listFiles(), ArrayUtil.EMPTY_FILE_ARRAY)) {
            // In each version directory, libexec is tried first; the nested node_modules path is
            // tried only when libexec has no package.json.
            if (!tryAdd(globalPackages, new File(version, "libexec"), packageProducer)) {
              tryAdd(globalPackages, new File(version, "libexec/lib/node_modules/yarn"), packageProducer);
            }
          }
        }
      }
    }
  }

  private static boolean tryAdd(@NotNull Set<NodePackage> packages,
                                @NotNull File packageDir,
                                @NotNull NodePackageProducer packageProducer) {
    // A directory qualifies only if it contains a package.json file; the method returns true
    // whenever it qualifies, even when an equal package was already in the set.
    if (packageDir.isDirectory()) {
      File packageJson = new File(packageDir, "package.json");
      if (packageJson.isFile()) {
        packages.add(packageProducer.create(packageDir.getAbsolutePath()));
        return true;
      }
    }
    return false;
  }

  private static File findCellarYarnDir() {
    // If yarn on PATH lives in a directory named bin, the Cellar is looked up beside that bin; for
    // example, /usr/local/bin/yarn leads to /usr/local/Cellar/yarn.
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

    // Fallbacks follow: the Linuxbrew Cellar in the user's home, then /usr/local/Cellar/yarn; null
    // when none exists.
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


  /**
   * Lets the static search helpers build packages through the instance's createPackage, which is
   * passed in as this::createPackage.
   */
  private interface NodePackageProducer {
    @NotNull
    NodePackage create(@NotNull String path);
  }

}
