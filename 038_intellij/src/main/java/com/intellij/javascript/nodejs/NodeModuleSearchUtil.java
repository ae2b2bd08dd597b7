/*
 * Finds, lists and resolves Node.js packages for a requesting file. It searches the node_modules
 * directories found by walking up from the requester, then Yarn Plug'n'Play installs, web and Java
 * resource roots, and global or NODE_PATH folders. Completion callers pass a list or a name-keyed
 * map that this code fills. In the map, the first source to claim a name keeps it, so the order of
 * sources sets the priority. Resolution tries each source in turn and stops at the first non-null
 * result. Actual path resolution goes to the shared NodeModuleDirectorySearchProcessor.PROCESSOR,
 * and the rest is directory walking, name parsing and package.json main lookup.
 */
package com.intellij.javascript.nodejs;

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.javascript.nodejs.library.NodeModulesDirectoryManager;
import com.intellij.javascript.nodejs.library.yarn.YarnPnpManager;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.newvfs.NewVirtualFile;
import com.intellij.util.PairProcessor;
import com.intellij.util.PlatformUtils;
import com.intellij.util.Processor;
import com.intellij.webcore.resourceRoots.WebResourcesPathsConfiguration;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.jps.model.java.JavaResourceRootType;
import org.jetbrains.jps.model.module.JpsModuleSourceRootType;

public class NodeModuleSearchUtil {
  private static final String NODE_MODULES = "node_modules";
  /**
   * canLoadDirectory probes index files in this order and stops at the first one that exists.
   * canLoadFile compares only a file's last extension, so multi-part entries such as ".d.ts" or
   * ".js.flow" never match by themselves. A file named "a.d.ts" still loads through the ".ts"
   * entry.
   */
  public static final String[] FILE_EXTENSIONS_IN_ORDER = new String[]{".coffee", ".d.ts", ".ts", ".tsx", ".js.flow", ".js", ".jsx", ".json", ".node"};

  /**
   * Only static members are used, so instances are not needed.
   */
  private NodeModuleSearchUtil() {
  }

  /**
   * Appends to the caller's list. It first adds matches from every node_modules directory above
   * the requester, nearest first, and then any match from the interpreter's global folder.
   * Duplicates are possible, because every ancestor directory is searched and nothing is
   * deduplicated. With a null requester, only the global folder is searched.
   */
  public static void findModulesWithName(@NotNull List<? super CompletionModuleInfo> modules, @NotNull String moduleName,
                                         @Nullable VirtualFile requester, @Nullable NodeJsInterpreter interpreter) {
    if (requester != null) {
      findModulesWithNameFromNodeModulesDir(modules, requester, moduleName);
    }
    findGloballyInstalledModules(modules, moduleName, interpreter);
  }

  /**
   * Delegates to the four-argument overload, which always includes the global search.
   */
  @Deprecated
  public static void findModulesWithName(@NotNull List<? super CompletionModuleInfo> modules, @NotNull String moduleName,
                                         @Nullable VirtualFile requester, boolean includeGloballyInstalled,
                                         @Nullable NodeJsInterpreter interpreter) {
    findModulesWithName(modules, moduleName, requester, interpreter);
  }

  /**
   * Checks only a node_modules directory that is a direct child of each module content root.
   * Nested node_modules directories and ancestors above the roots are not walked. The lookup runs
   * inside a read action because it reads the project model and the virtual file system.
   */
  public static void findModulesByNameInContentRoots(@NotNull List<? super CompletionModuleInfo> modules,
                                                     @NotNull String moduleName, @NotNull Project project) {
    ReadAction.run(() -> {
      for (Module module : ModuleManager.getInstance(project).getModules()) {
        for (VirtualFile contentRoot : ModuleRootManager.getInstance(module).getContentRoots()) {
          VirtualFile nodeModulesDir = contentRoot.findChild(NODE_MODULES);
          if (isDirectory(nodeModulesDir)) {
            findModuleWithNameInDirectory(modules, nodeModulesDir, ModuleType.NODE_MODULES_DIR, moduleName);
          }
        }
      }
    });
  }

  /**
   * Only a local interpreter exposes a global node_modules directory, so a null or non-local
   * interpreter adds nothing. The refresh flag is passed as true, so a lookup on the dispatch
   * thread may refresh the folder when the module is not yet known to the virtual file system.
   */
  public static void findGloballyInstalledModules(@NotNull List<? super CompletionModuleInfo> modules,
                                                  @NotNull String moduleName, @Nullable NodeJsInterpreter interpreter) {
    NodeJsLocalInterpreter local = NodeJsLocalInterpreter.tryCast(interpreter);
    VirtualFile globalNodeModulesDir = local != null ? local.getGlobalNodeModulesVirtualDir() : null;
    if (globalNodeModulesDir != null) {
      ReadAction.run(() -> findModuleWithNameInDirectory(
        modules, globalNodeModulesDir, ModuleType.GLOBAL_FOLDER, moduleName, true));
    }
  }

  /**
   * The processor always returns true, so every ancestor node_modules directory is searched
   * instead of stopping at the first hit.
   */
  private static void findModulesWithNameFromNodeModulesDir(@NotNull List<? super CompletionModuleInfo> modules,
                                                            @NotNull VirtualFile requester,
                                                            @NotNull String moduleName) {
    processUpNodeModulesDirs(null, requester, nodeModulesDir -> {
      findModuleWithNameInDirectory(modules, nodeModulesDir, ModuleType.NODE_MODULES_DIR, moduleName);
      return true;
    });
  }

  public static boolean findModuleWithNameInDirectory(@NotNull List<? super CompletionModuleInfo> modules,
                                                      @NotNull VirtualFile dir, @NotNull ModuleType moduleType,
                                                      @NotNull String moduleName) {
    return findModuleWithNameInDirectory(modules, dir, moduleType, moduleName, false);
  }

  public static boolean findModuleWithNameInDirectory(@NotNull List<? super CompletionModuleInfo> modules,
                                                      @NotNull VirtualFile dir, @NotNull ModuleType moduleType,
                                                      @NotNull String moduleName, boolean withRefresh) {
    VirtualFile file = dir.findFileByRelativePath(moduleName);
    if (withRefresh && file == null && dir instanceof NewVirtualFile && ApplicationManager.getApplication().isDispatchThread()) {
      file = ((NewVirtualFile)dir).refreshAndFindChild(moduleName);
    }
    if (file != null && canLoad(file)) {
      String name = file.isDirectory() ? moduleName : file.getNameWithoutExtension();
      modules.add(new CompletionModuleInfo(name, file, moduleType));
      return true;
    }
    return false;
  }

  /**
   * Fills the caller's map and returns its values view, not a copy. Each collector skips names
   * already present, so entries already in the map win, then nearer node_modules directories, then
   * Yarn PnP, then resource roots. Without a requester, only resource roots are consulted.
   */
  @NotNull
  public static Collection<CompletionModuleInfo> collectVisibleNodeModules(@NotNull Map<String, CompletionModuleInfo> modules,
                                                                           @NotNull Project project,
                                                                           @Nullable VirtualFile requester) {
    if (requester != null) {
      collectModulesFromNodeModulesDir(modules, project, requester);
    }
    if (requester != null) {
      collectYarnPnpDependencies(modules, project, requester);
    }
    collectModulesFromResourceRoots(modules, project, requester);
    return modules.values();
  }

  /**
   * For every package.json above the requester that is under Plug'n'Play, each declared dependency
   * that has an installed package directory is added. The entry's file is null because the package
   * is located through the PnP manager rather than a node_modules child. Returning true keeps the
   * walk going through all ancestor package.json files.
   */
  private static void collectYarnPnpDependencies(@NotNull Map<String, CompletionModuleInfo> modules,
                                                 @NotNull Project project,
                                                 @NotNull VirtualFile requester) {
    PackageJsonUtil.processUpPackageJsonFiles(project, requester, packageJson -> {
      YarnPnpManager yarnPnpManager = YarnPnpManager.getInstance(project);
      if (yarnPnpManager.isUnderPnp(packageJson)) {
        Set<String> dependencies = PackageJsonData.getOrCreate(packageJson).getAllDependencies();
        for (String dependency : dependencies) {
          if (!modules.containsKey(dependency)) {
            VirtualFile dependencyRoot = yarnPnpManager.findInstalledPackageDir(packageJson, dependency);
            if (dependencyRoot != null) {
              modules.put(dependency, new CompletionModuleInfo(dependency, null, ModuleType.NODE_MODULES_DIR));
            }
          }
        }
      }
      return true;
    });
  }

  /**
   * Configured web resource directories are scanned before the Java resource roots of the
   * requester's module, so on equal names the web resource entry stays.
   */
  private static void collectModulesFromResourceRoots(@NotNull Map<String, CompletionModuleInfo> modules,
                                                      @NotNull Project project,
                                                      @Nullable VirtualFile requester) {
    WebResourcesPathsConfiguration pathsConfiguration = WebResourcesPathsConfiguration.getInstance(project);
    if (pathsConfiguration != null) {
      List<VirtualFile> directories = pathsConfiguration.getResourceDirectories();
      collectModulesInDirectories(directories, modules, ModuleType.RESOURCE_ROOT);
    }
    if (requester != null) {
      List<VirtualFile> resourceRoots = getJavaResourceRoots(project, requester);
      collectModulesInDirectories(resourceRoots, modules, ModuleType.RESOURCE_ROOT);
    }
  }

  /**
   * The dependency set is shared across callbacks and only grows. When the walk reaches a
   * directory, its package.json dependencies are added before its node_modules is scanned, so each
   * node_modules is filtered by its own declarations plus those of every nearer package.json. The
   * set is passed even when empty, so there is no fallback to the sibling package.json alone.
   */
  private static void collectModulesFromNodeModulesDir(@NotNull Map<String, CompletionModuleInfo> modules,
                                                       @NotNull Project project,
                                                       @NotNull VirtualFile requester) {
    Set<String> dependencies = new HashSet<>();
    processUpNodeModulesDirsAndPackageJsonFiles(project, requester, true, (nodeModulesDir, packageJsonFile) -> {
      if (packageJsonFile != null) {
        PackageJsonData packageJsonData = PackageJsonData.getOrCreate(packageJsonFile);
        dependencies.addAll(packageJsonData.getAllDependencies());
      }
      if (nodeModulesDir != null) {
        collectModulesInDirectory(nodeModulesDir, modules, ModuleType.NODE_MODULES_DIR, dependencies);
      }
      return true;
    });
  }

  /**
   * Entries that are not valid directories are skipped silently.
   */
  private static void collectModulesInDirectories(@NotNull List<? extends VirtualFile> directories,
                                                  @NotNull Map<String, CompletionModuleInfo> modules,
                                                  @NotNull ModuleType moduleType) {
    for (VirtualFile directory : directories) {
      if (directory.isDirectory() && directory.isValid()) {
        collectModulesInDirectory(directory, modules, moduleType, null);
      }
    }
  }

  private static void collectModulesInDirectory(@NotNull VirtualFile dir,
                                                @NotNull Map<String, CompletionModuleInfo> modules,
                                                @NotNull ModuleType moduleType,
                                                @Nullable Set<String> dependencies) {
    if (NodeModulesDirectoryManager.isNodeModulesDir(dir)) {
      VirtualFile packageJson = NodeModuleUtil.findPackageJsonByNodeModules(dir);
      if (packageJson != null && packageJson.isValid()) {
        Set<String> deps = dependencies != null ? dependencies : PackageJsonData.getOrCreate(packageJson).getAllDependencies();
        for (String dependency : deps) {
          VirtualFile moduleDir = dir.findFileByRelativePath(dependency);
          if (moduleDir != null && moduleDir.isDirectory() && moduleDir.isValid() && !modules.containsKey(dependency)) {
            modules.put(dependency, new CompletionModuleInfo(dependency, moduleDir, moduleType));
          }
        }
        return;
      }
    }
    for (VirtualFile child : VfsUtil.getChildren(dir)) {
      String childName = child.getName();
      if (isScopeDir(child)) {
        for (VirtualFile grandChild : child.getChildren()) {
          if (canLoad(grandChild)) {
            String moduleName = childName + "/" + getModuleName(grandChild);
            if (!modules.containsKey(moduleName)) {
              modules.put(moduleName, new CompletionModuleInfo(moduleName, grandChild, moduleType));
            }
          }
        }
      }
      else if (canLoad(child)) {
        String moduleName = getModuleName(child);
        if (!modules.containsKey(moduleName)) {
          modules.put(moduleName, new CompletionModuleInfo(moduleName, child, moduleType));
        }
      }
    }
  }

  /**
   * A directory "lodash" gives "lodash", and a file "util.js" gives "util".
   */
  private static String getModuleName(@NotNull VirtualFile fileOrDir) {
    return fileOrDir.isDirectory() ? fileOrDir.getName() : fileOrDir.getNameWithoutExtension();
  }
  /**
   * A directory needs a package.json or an index file, and a file needs a known extension.
   */
  private static boolean canLoad(@NotNull VirtualFile fileOrDir) {
    return fileOrDir.isDirectory() ? canLoadDirectory(fileOrDir) : canLoadFile(fileOrDir);
  }
  /**
   * getExtension has no leading dot and is null when the name has no dot, which rejects the file.
   * For "addon.node", "node" plus one equals the length of ".node", so it matches.
   */
  public static boolean canLoadFile(@NotNull VirtualFile file) {
    String ext = file.getExtension();
    if (ext == null) {
      return false;
    }
    // only single-part extensions match, e.g. "ts" matches ".ts" but not ".d.ts"
    for (String expectedExt : FILE_EXTENSIONS_IN_ORDER) {
      if (expectedExt.endsWith(ext) && ext.length() + 1 == expectedExt.length()) {
        return true;
      }
    }
    return false;
  }
  /**
   * Any package.json file or any "index" plus a listed extension, such as "index.d.ts", makes the
   * directory loadable. A directory named package.json does not count, because isFile rejects
   * directories.
   */
  public static boolean canLoadDirectory(@NotNull VirtualFile dir) {
    VirtualFile packageJson = dir.findChild("package.json");
    if (isFile(packageJson)) {
      return true;
    }
    for (String ext : FILE_EXTENSIONS_IN_ORDER) {
      VirtualFile child = dir.findChild("index" + ext);
      if (isFile(child)) {
        return true;
      }
    }
    return false;
  }

  /**
   * The sources are tried in a fixed order: ancestor node_modules, Yarn PnP, resource roots when
   * requested, and finally the given global folders. The first non-null result is returned. A null
   * requester skips the first two sources, and null is returned when every source fails.
   */
  @Nullable
  public static ResolvedModuleInfo resolveModule(@NotNull String requiredModuleName,
                                                 @Nullable VirtualFile requester,
                                                 @NotNull List<? extends VirtualFile> nodePathFolders,
                                                 boolean respectResourceRoots,
                                                 @NotNull Project project) {
    ResolvedModuleInfo info = null;
    if (requester != null) {
      info = resolveModuleFromNodeModulesDir(requester, requiredModuleName, NodeModuleDirectorySearchProcessor.PROCESSOR);
    }
    if (info == null && requester != null) {
      info = resolveYarnModule(project, requiredModuleName, requester);
    }
    if (info == null && respectResourceRoots) {
      info = resolveModuleFromResourceRoots(project, requiredModuleName, requester);
    }
    if (info == null) {
      info = resolveModuleFromGlobalFolders(requiredModuleName, nodePathFolders);
    }
    return info;
  }

  @Nullable
  private static ResolvedModuleInfo resolveYarnModule(@NotNull Project project,
                                                      @NotNull String requiredModuleName,
                                                      @NotNull VirtualFile requester) {
    int separatorInd = requiredModuleName.indexOf('/');
    if (separatorInd > 0 && isScopedPackageName(requiredModuleName)) {
      separatorInd = requiredModuleName.indexOf('/', separatorInd + 1);
    }
    String dependencyName = separatorInd >= 0 ? requiredModuleName.substring(0, separatorInd) : requiredModuleName;
    Ref<VirtualFile> packageJsonRef = Ref.create();
    PackageJsonUtil.processUpPackageJsonFiles(project, requester, packageJson -> {
      PackageJsonData data = PackageJsonData.getOrCreate(packageJson);
      if (data.isDependencyOfAnyType(dependencyName)) {
        packageJsonRef.set(packageJson);
        return false;
      }
      return true;
    });
    VirtualFile packageJson = packageJsonRef.get();
    if (packageJson == null) return null;
    // The base directory is the folder holding the installed package. For a scoped name it is one
    // more level up, past the "@scope" folder, so joining it with the full request rebuilds the
    // path to the package.
    VirtualFile dependencyRoot = YarnPnpManager.getInstance(project).findInstalledPackageDir(packageJson, dependencyName);
    VirtualFile nodeModulesParent = dependencyRoot != null ? dependencyRoot.getParent() : null;
    if (isScopedPackageName(requiredModuleName)) {
      nodeModulesParent = nodeModulesParent != null ? nodeModulesParent.getParent() : null;
    }
    if (nodeModulesParent == null) return null;
    return NodeModuleDirectorySearchProcessor.PROCESSOR
      .doResolveModule(dependencyRoot, ModuleType.NODE_MODULES_DIR, nodeModulesParent, requiredModuleName, true, true);
  }

  /**
   * The walk stops at the first node_modules directory where the processor resolves the name. With
   * no project bound, it can climb to the file-system root.
   */
  @Nullable
  public static ResolvedModuleInfo resolveModuleFromNodeModulesDir(@NotNull VirtualFile requester,
                                                                   @NotNull String requiredModuleName,
                                                                   @NotNull NodeModuleDirectorySearchProcessor processor) {
    Ref<ResolvedModuleInfo> resolveRef = Ref.create();
    processUpNodeModulesDirs(null, requester, nodeModulesDir -> {
      ResolvedModuleInfo info = processor.doResolveModule(null, ModuleType.NODE_MODULES_DIR,
                                                          nodeModulesDir, requiredModuleName, true, true);
      if (info != null) {
        resolveRef.set(info);
        return false;
      }
      return true;
    });
    return resolveRef.get();
  }

  /**
   * Web resource directories are tried first. The requester's Java resource roots are tried only
   * if those fail and a requester exists.
   */
  @Nullable
  private static ResolvedModuleInfo resolveModuleFromResourceRoots(@NotNull Project project,
                                                                   @NotNull String requiredModuleName,
                                                                   @Nullable VirtualFile requester) {
    WebResourcesPathsConfiguration pathsConfiguration = WebResourcesPathsConfiguration.getInstance(project);
    ResolvedModuleInfo info = null;
    if (pathsConfiguration != null) {
      List<VirtualFile> directories = pathsConfiguration.getResourceDirectories();
      info = resolveModuleInResourceRoots(requiredModuleName, directories);
    }
    if (info == null && requester != null) {
      List<VirtualFile> resourceRoots = getJavaResourceRoots(project, requester);
      info = resolveModuleInResourceRoots(requiredModuleName, resourceRoots);
    }
    return info;
  }

  /**
   * Returns no roots outside IntelliJ IDEA Ultimate, or when the requester belongs to no module.
   * Otherwise it returns the module's Java resource source roots.
   */
  @NotNull
  private static List<VirtualFile> getJavaResourceRoots(@NotNull Project project,
                                                        @NotNull VirtualFile requester) {
    if (!PlatformUtils.isIdeaUltimate()) return Collections.emptyList();

    ProjectFileIndex index = ProjectFileIndex.getInstance(project);
    Module module = index.getModuleForFile(requester, false);
    if (module == null) return Collections.emptyList();

    ModuleRootManager moduleRootManager = ModuleRootManager.getInstance(module);
    return moduleRootManager.getSourceRoots((JpsModuleSourceRootType<?>)JavaResourceRootType.RESOURCE);
  }

  /**
   * Roots are tried in list order, and the first one that resolves wins.
   */
  @Nullable
  private static ResolvedModuleInfo resolveModuleInResourceRoots(@NotNull String requiredModuleName,
                                                                 @NotNull List<? extends VirtualFile> resourceRoots) {
    if (resourceRoots.isEmpty()) return null;
    for (VirtualFile rootDir : resourceRoots) {
      ResolvedModuleInfo info = doResolveModule(null, ModuleType.RESOURCE_ROOT, rootDir, requiredModuleName, true, true);
      if (info != null) {
        return info;
      }
    }
    return null;
  }

  /**
   * With package.json lookup off, the pair processor runs only when a node_modules directory
   * exists. That is why requireNonNull cannot fail here. Returning false from the given processor
   * ends the walk.
   */
  public static void processUpNodeModulesDirs(@Nullable Project project,
                                              @NotNull VirtualFile requester,
                                              @NotNull Processor<? super VirtualFile> nodeModulesDirProcessor) {
    processUpNodeModulesDirsAndPackageJsonFiles(project, requester, false,
                                                (nodeModulesDir, packageJsonFile) -> nodeModulesDirProcessor.process(Objects.requireNonNull(nodeModulesDir)));
  }

  /**
   * Starts at the requester itself if it is a directory, otherwise at its parent. With a project,
   * the walk stops at the first directory outside the project content. Without one, it continues
   * to the file-system root. Directories with neither a node_modules child nor a requested
   * package.json are passed over without calling the processor.
   */
  private static void processUpNodeModulesDirsAndPackageJsonFiles(@Nullable Project project,
                                                                  @NotNull VirtualFile requester,
                                                                  boolean includePackageJsonFiles,
                                                                  @NotNull PairProcessor<? super VirtualFile, ? super VirtualFile> processor) {
    VirtualFile dir = requester.isDirectory()
                      ? requester
                      : requester.getParent();
    ProjectFileIndex index = project == null ? null : ProjectFileIndex.getInstance(project);
    while (dir != null && (index == null || index.getContentRootForFile(dir, false) != null)) {
      VirtualFile nodeModulesDir = NodeModuleUtil.findChildNodeModulesDir(dir);
      VirtualFile packageJsonFile = includePackageJsonFiles
                                    ? PackageJsonUtil.findChildPackageJsonFile(dir)
                                    : null;
      if (nodeModulesDir != null || packageJsonFile != null) {
        boolean continueIteration = processor.process(nodeModulesDir, packageJsonFile);
        if (!continueIteration) {
          return;
        }
      }
      dir = dir.getParent();
    }
  }

  /**
   * Invalid or non-directory folders are skipped, and folders are tried in list order.
   */
  @Nullable
  private static ResolvedModuleInfo resolveModuleFromGlobalFolders(@NotNull String requiredModuleName,
                                                                   @NotNull List<? extends VirtualFile> globalFolders) {
    for (VirtualFile dir : globalFolders) {
      if (dir.isValid() && dir.isDirectory()) {
        ResolvedModuleInfo info = doResolveModule(null, ModuleType.GLOBAL_FOLDER, dir, requiredModuleName, true, true);
        if (info != null) {
          return info;
        }
      }
    }
    return null;
  }

  /**
   * The request is resolved relative to baseDir only, with no directory walk.
   */
  @Nullable
  public static ResolvedModuleInfo resolveModuleByExactPath(@NotNull VirtualFile baseDir, @NotNull String requiredModuleName) {
    return doResolveModule(null, ModuleType.EXACT_PATH, baseDir, requiredModuleName, true, true);
  }

  /**
   * Forwards to the shared processor, with no source root.
   */
  @Nullable
  private static ResolvedModuleInfo doResolveModule(@Nullable VirtualFile moduleSourceRoot,
                                                    @NotNull ModuleType type,
                                                    @NotNull VirtualFile baseDir,
                                                    @NotNull String requiredModuleName,
                                                    boolean resolveDirectory,
                                                    boolean respectPackageJson) {
    return NodeModuleDirectorySearchProcessor.PROCESSOR.doResolveModule(
      moduleSourceRoot, type, baseDir, requiredModuleName, resolveDirectory, respectPackageJson
    );
  }

  /**
   * The boolean is true when package.json names a main or jsnext main file that exists; either
   * file may still be null then. Otherwise it is false, and index.js, or index.node when index.js
   * is absent, fills both slots. Note that the ModuleMainFiles constructor takes the jsnext file
   * first.
   */
  @NotNull
  public static Pair<Boolean, ModuleMainFiles> findMainModuleInPackage(@NotNull VirtualFile dir) {
    VirtualFile packageJson = PackageJsonUtil.findChildPackageJsonFile(dir);
    if (packageJson != null) {
      PackageJsonData data = PackageJsonUtil.getOrCreateData(packageJson);
      VirtualFile mainModule = findMainModuleByPath(dir, data.getMain());
      VirtualFile mainJsNextModule = findMainModuleByPath(dir, data.getJsNextMain());
      if (mainModule != null || mainJsNextModule != null) {
        return Pair.create(true, new ModuleMainFiles(mainJsNextModule, mainModule));
      }
    }
    VirtualFile candidate = dir.findChild("index.js");
    if (candidate == null) {
      candidate = dir.findChild("index.node");
    }
    return Pair.create(false, new ModuleMainFiles(candidate, candidate));
  }

  /**
   * A leading "./" is dropped before splitting into segments. If nothing is found and the last
   * segment has no dot, ".js" and then ".node" are tried. So "lib/index" checks "lib/index", then
   * "lib/index.js", then "lib/index.node", while "lib/index.min" gets no retry.
   */
  @Nullable
  public static VirtualFile findMainModuleByPath(@NotNull VirtualFile dir,
                                                 @Nullable String main) {
    if (main == null) {
      return null;
    }
    main = main.startsWith("./") ? main.substring(2) : main;
    String[] parts = main.split("/");
    VirtualFile file = VfsUtil.findRelativeFile(dir, parts);
    if (file == null && parts.length > 0 && !parts[parts.length - 1].contains(".")) {
      String withoutExtension = parts[parts.length - 1];
      parts[parts.length - 1] = withoutExtension + ".js";
      file = VfsUtil.findRelativeFile(dir, parts);
      if (file == null) {
        parts[parts.length - 1] = withoutExtension + ".node";
        file = VfsUtil.findRelativeFile(dir, parts);
      }
    }
    return file;
  }

  /**
   * Both helpers also require the file to be valid, so a deleted file counts as neither a file nor
   * a directory.
   */
  @Contract(value = "null -> false", pure = true)
  static boolean isFile(@Nullable VirtualFile file) {
    return file != null && file.isValid() && !file.isDirectory();
  }

  @Contract(value = "null -> false", pure = true)
  private static boolean isDirectory(@Nullable VirtualFile dir) {
    return dir != null && dir.isValid() && dir.isDirectory();
  }

  @Nullable
  public static VirtualFile findAncestorNodeModulesDir(@NotNull VirtualFile fileOrDir) {
    return JSLibraryUtil.findAncestorLibraryDir(fileOrDir, NODE_MODULES);
  }

  @Nullable
  public static VirtualFile findDependencyRoot(@NotNull VirtualFile fileOrDir) {
    VirtualFile pkg = fileOrDir;
    VirtualFile scope = fileOrDir;
    while (scope != null) {
      VirtualFile parent = scope.getParent();
      if (parent != null && parent.isDirectory() && StringUtil.equals(NODE_MODULES, parent.getNameSequence())) {
        return isScopeDir(scope) ? pkg : scope;
      }
      pkg = scope;
      scope = parent;
    }
    return null;
  }

  /**
   * A directory counts as a scope directory only by its leading '@'.
   */
  public static boolean isScopeDir(@Nullable VirtualFile dir) {
    return dir != null && dir.isDirectory() && isScopeDirName(dir.getNameSequence());
  }

  public static boolean isScopeDirName(@NotNull CharSequence dirName) {
    return StringUtil.startsWithChar(dirName, '@');
  }

  @Contract(value = "null -> false", pure = true)
  public static boolean isScopedPackageName(@Nullable String packageName) {
    return packageName != null && StringUtil.startsWithChar(packageName, '@') && StringUtil.containsChar(packageName, '/');
  }

  @Nullable
  public static String getScopeByPackageName(@NotNull String packageName) {
    if (StringUtil.startsWithChar(packageName, '@')) {
      int slashInd = packageName.indexOf('/', 1);
      if (slashInd > 0) {
        return packageName.substring(0, slashInd);
      }
    }
    return null;
  }

  /**
   * Only "/", "./" and "../" prefixes count, so a bare "." or ".." does not.
   */
  public static boolean isFileModuleRequired(@NotNull String requiredModuleName) {
    return requiredModuleName.startsWith("/") || requiredModuleName.startsWith("./") || requiredModuleName.startsWith("../");
  }

  /**
   * Holds the main and jsnext main files found for a package, and either may be null.
   */
  public static class ModuleMainFiles {
    @Nullable
    private final VirtualFile myMain;
    @Nullable
    private final VirtualFile myJsNextMain;

    public ModuleMainFiles(@Nullable VirtualFile jsNextMain, @Nullable VirtualFile main) {
      myMain = main;
      myJsNextMain = jsNextMain;
    }

    @Nullable
    public VirtualFile getMain() {
      return myMain;
    }

    @Nullable
    public VirtualFile getJsNextMain() {
      return myJsNextMain;
    }

    /**
     * jsnext comes before main and nulls are dropped. No deduplication happens, so the index
     * fallback, which puts one file in both slots, lists that file twice.
     */
    @NotNull
    public Collection<VirtualFile> getFiles() {
      return StreamEx.of(myJsNextMain, myMain).nonNull().toList();
    }
  }
}
