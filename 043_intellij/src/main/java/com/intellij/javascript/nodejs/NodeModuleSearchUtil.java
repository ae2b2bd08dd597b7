package com.intellij.javascript.nodejs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.lang.javascript.frameworks.commonjs.CommonJSUtil;
import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.util.Processor;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Utility class for searching Node.js modules.
 */
public class NodeModuleSearchUtil {

  /**
   * Stores results of search for value with key "main" in package.json files.
   * Key is a package.json file, value is a pair – search results and a file modification stamp. Result
   * of the search can be null – means there is no such key in package.json file or it cannot be found or parsed
   * (it doesn't matter). Files are not tracked here so unused entries are removed in case cache size exceeds
   * 1000 entries.
   */
  @SuppressWarnings("serial")
  @NotNull private static final Map<VirtualFile, Pair<String, Long>> MAIN_KEY_VALUE_FROM_PACKAGE_JSON_CACHE =
    Collections.synchronizedMap(new LinkedHashMap<VirtualFile, Pair<String, Long>>() {
      @Override
      protected boolean removeEldestEntry(Map.Entry<VirtualFile, Pair<String, Long>> eldest) {
        // No access-order constructor is used, so the map keeps insertion order. Putting the
        // 1001st entry drops the earliest inserted one, even if it was read recently.
        return size() > 1000;
      }
    });

  /**
   * The order sets precedence during resolution: when both "a.js" and "a.json" exist, "a.js" is
   * chosen.
   */
  public static final String[] FILE_EXTENSIONS_IN_ORDER = {".js", ".coffee", ".json", ".node"};
  private static final String NODE_MODULES = "node_modules";

  private NodeModuleSearchUtil() {
  }

  /**
   * Finds loadable files and folders named exactly <code>moduleName</code> in the node_modules folders visible
   * from the <code>requester</code>, in global folders and, optionally, in the globally installed modules folder.
   *
   * @param modules                  where found modules will be stored.
   * @param moduleName               module name to be searched.
   * @param requester                file from which context (from it's node_modules folders) <code>moduleName</code> should be searched.
   * @param nodeSettings             provides module paths that are globally installed, may be null.
   * @param includeGloballyInstalled whether the globally installed modules folder should be searched too.
   */
  public static void findModulesWithName(@NotNull List<CompletionModuleInfo> modules, @NotNull String moduleName,
                                         @Nullable VirtualFile requester, @Nullable NodeSettings nodeSettings,
                                         boolean includeGloballyInstalled) {
    // Each source is searched independently, and all matches are added to modules.
    if (requester != null) {
      findModulesWithNameFromNodeModulesDir(modules, requester, moduleName);
    }
    if (nodeSettings != null) {
      findModulesWithNameInGlobalFolders(modules, moduleName, nodeSettings.getGlobalFolders());
      if (includeGloballyInstalled) {
        VirtualFile globalNodeModulesDir = nodeSettings.getGlobalNodeModulesVirtualDir();
        if (globalNodeModulesDir != null) {
          findModuleWithNameInDirectory(modules, globalNodeModulesDir, ModuleType.GLOBALLY_INSTALLED, moduleName);
        }
      }
    }
  }

  /**
   * Finds modules named <code>moduleName</code> in the node_modules folders visible from the <code>requester</code> and in
   * the globally installed modules folder of a local <code>interpreter</code>.
   */
  public static void findModulesWithName(@NotNull List<CompletionModuleInfo> modules, @NotNull String moduleName,
                                         @Nullable VirtualFile requester, boolean includeGloballyInstalled,
                                         @Nullable NodeJsInterpreter interpreter) {
    if (requester != null) {
      findModulesWithNameFromNodeModulesDir(modules, requester, moduleName);
    }
    if (includeGloballyInstalled) {
      findGloballyInstalledModules(modules, moduleName, interpreter);
    }
  }

  /**
   * Finds modules named <code>moduleName</code> in the node_modules folders placed directly in the project's content
   * roots and, optionally, in the globally installed modules folder of a local <code>interpreter</code>.
   */
  public static void findModulesByNameInContentRoots(@NotNull List<CompletionModuleInfo> modules,
                                                     @NotNull String moduleName, @NotNull Project project,
                                                     boolean includeGloballyInstalled,
                                                     @Nullable NodeJsInterpreter interpreter) {
    ReadAction.run(() -> {
      for (Module module : ModuleManager.getInstance(project).getModules()) {
        for (VirtualFile contentRoot : ModuleRootManager.getInstance(module).getContentRoots()) {
          VirtualFile nodeModulesDir = contentRoot.findChild(NODE_MODULES);
          if (nodeModulesDir != null && nodeModulesDir.isValid() && nodeModulesDir.isDirectory()) {
            findModuleWithNameInDirectory(modules, nodeModulesDir, ModuleType.NODE_MODULES_DIR, moduleName);
          }
        }
      }
    });
    if (includeGloballyInstalled) {
      findGloballyInstalledModules(modules, moduleName, interpreter);
    }
  }

  private static void findGloballyInstalledModules(@NotNull List<CompletionModuleInfo> modules,
                                                   @NotNull String moduleName, @Nullable NodeJsInterpreter interpreter) {
    NodeJsLocalInterpreter local = NodeJsLocalInterpreter.tryCast(interpreter);
    // A non-local or null interpreter gives no global directory, so nothing is added.
    VirtualFile globalNodeModulesDir = local != null ? local.getGlobalNodeModulesVirtualDir() : null;
    if (globalNodeModulesDir != null) {
      ReadAction.run(() -> findModuleWithNameInDirectory(modules, globalNodeModulesDir, ModuleType.GLOBALLY_INSTALLED, moduleName));
    }
  }

  private static void findModulesWithNameFromNodeModulesDir(@NotNull final List<CompletionModuleInfo> modules,
                                                            @NotNull VirtualFile requester,
                                                            @NotNull final String moduleName) {
    processUpNodeModulesDirs(requester, new Processor<VirtualFile>() {
      @Override
      public boolean process(VirtualFile nodeModulesDir) {
        findModuleWithNameInDirectory(modules, nodeModulesDir, ModuleType.NODE_MODULES_DIR, moduleName);
        return true;
      }
    });
  }

  private static void findModulesWithNameInGlobalFolders(@NotNull List<CompletionModuleInfo> modules,
                                                         @NotNull final String moduleName,
                                                         @NotNull List<VirtualFile> globalFolders) {
    for (VirtualFile dir : globalFolders) {
      // Global folders that no longer exist or are not directories are skipped.
      if (dir.isValid() && dir.isDirectory()) {
        findModuleWithNameInDirectory(modules, dir, ModuleType.GLOBAL_FOLDER, moduleName);
      }
    }
  }

  public static void findModuleWithNameInDirectory(@NotNull List<CompletionModuleInfo> modules,
                                                    @NotNull VirtualFile dir,
                                                    @NotNull ModuleType moduleType,
                                                    @NotNull String moduleName) {
    VirtualFile child = dir.findChild(moduleName);
    if (child != null) {
      boolean ok = canLoad(child);
      if (ok) {
        String name;
        if (child.isDirectory()) {
          name = child.getName();
        } else {
          name = child.getNameWithoutExtension();
        }

        // Entries are appended in search order without deduplication, so the same name found in
        // several folders yields several entries.
        modules.add(new CompletionModuleInfo(name, child, moduleType));
      }
    }
  }

  /**
   * Collects all visible node modules from specified context and global folders.
   *
   * @param modules    accumulator for modules.
   * @param requester  file considered as a requester (node_modules directories traversed from this context).
   *                   May be <code>null</code>.
   * @param nodeSettings provides global modules folders, may be <code>null</code>
   *
   * @return collected modules.
   */
  @NotNull
  public static Collection<CompletionModuleInfo> collectVisibleNodeModules(@NotNull Map<String, CompletionModuleInfo> modules,
                                                                           @Nullable VirtualFile requester,
                                                                           @Nullable NodeSettings nodeSettings) {
    if (requester != null) {
      collectModulesFromNodeModulesDir(modules, requester);
    }
    if (nodeSettings != null) {
      collectModulesFromGlobalFolders(modules, nodeSettings.getGlobalFolders());
    }
    // This returns the values view of the caller's map, so later changes to that map show up in
    // it.
    return modules.values();
  }

  private static void collectModulesFromNodeModulesDir(@NotNull final Map<String, CompletionModuleInfo> modules,
                                                       @NotNull VirtualFile requester) {
    processUpNodeModulesDirs(requester, new Processor<VirtualFile>() {
      @Override
      public boolean process(VirtualFile nodeModulesDir) {
        collectModulesInDirectory(nodeModulesDir, modules, ModuleType.NODE_MODULES_DIR);
        return true;
      }
    });
  }

  private static void collectModulesFromGlobalFolders(@NotNull Map<String, CompletionModuleInfo> modules,
                                                      @NotNull List<VirtualFile> globalFolders) {
    for (VirtualFile dir : globalFolders) {
      if (dir.isValid() && dir.isDirectory()) {
        collectModulesInDirectory(dir, modules, ModuleType.GLOBAL_FOLDER);
      }
    }
  }

  public static void collectGloballyInstalledModules(@NotNull Map<String, CompletionModuleInfo> modules,
                                                     @NotNull NodeSettings nodeSettings) {
    VirtualFile dir = nodeSettings.getGlobalNodeModulesVirtualDir();
    if (dir != null) {
      collectModulesInDirectory(dir, modules, ModuleType.GLOBALLY_INSTALLED);
    }
  }

  private static void collectModulesInDirectory(@NotNull VirtualFile dir,
                                                @NotNull Map<String, CompletionModuleInfo> modules,
                                                @NotNull ModuleType moduleType) {
    VirtualFile[] children = VfsUtil.getChildren(dir);
    for (VirtualFile child : children) {
      boolean ok = canLoad(child);
      if (ok) {
        String name;
        if (child.isDirectory()) {
          name = child.getName();
        }
        else {
          // A file "foo.js" is offered as "foo", matching how require omits the extension.
          name = child.getNameWithoutExtension();
        }

        // The first entry stored under a name is kept. Node_modules directories are collected
        // nearest first and before global folders, so nearer modules shadow farther ones. Within
        // one directory, a directory "foo" and a file "foo.js" compete, and the first in listing
        // order wins.
        if (!modules.containsKey(name)) {
          modules.put(name, new CompletionModuleInfo(name, child, moduleType));
        }
      }
    }
  }

  private static boolean canLoad(@NotNull VirtualFile fileOrDir) {
    if (fileOrDir.isDirectory()) {
      return canLoadDirectory(fileOrDir);
    }
    else {
      return canLoadFile(fileOrDir);
    }
  }

  public static boolean canLoadFile(@NotNull VirtualFile file) {
    String ext = file.getExtension();
    if (ext == null) {
      return false;
    }
    for (String expectedExt : FILE_EXTENSIONS_IN_ORDER) {
      // This matches when ext is the listed extension without its dot. For "js" against ".js", 2 +
      // 1 == 3. The comparison is case-sensitive, so "JS" is rejected.
      if (expectedExt.endsWith(ext) && ext.length() + 1 == expectedExt.length()) {
        return true;
      }
    }
    return false;
  }

  private static boolean canLoadDirectory(@NotNull VirtualFile dir) {
    VirtualFile packageJson = dir.findChild("package.json");
    // The presence of package.json alone makes the directory loadable, whatever its content.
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
   * Resolves module by path, e.g. 'lodash' or 'lib/monitor.js'. No IDE caches involved, just iterates over folders:
   * ancestor node_modules folders if <code>requester</code> is specified, then every directory from
   * <code>nodePathFolders</code> and global folders from <code>nodeSettings</code> (if specified).
   *
   * @param requiredModuleName  relative file or directory path, or module name.
   * @param requester           file considered as a requester.
   * @param nodeSettings        provides global folders.
   * @param nodePathFolders     <code>NODE_PATH</code> environment variable folders (may be custom, set by user).
   *
   * @return resolved module info or <code>null</code> if such module not found.
   */
  @Nullable
  public static ResolvedModuleInfo resolveModule(@NotNull String requiredModuleName, @Nullable VirtualFile requester,
                                                 @Nullable NodeSettings nodeSettings,
                                                 @NotNull List<VirtualFile> nodePathFolders) {
    // Search order is the requester's node_modules chain, then the NODE_PATH folders, then the
    // global folders. The first hit stops the search.
    ResolvedModuleInfo info = null;
    if (requester != null) {
      info = resolveModuleFromNodeModulesDir(requester, requiredModuleName);
    }
    if (info == null) {
      info = resolveModuleFromGlobalFolders(requiredModuleName, nodePathFolders);
    }
    if (info == null && nodeSettings != null) {
      info = resolveModuleFromGlobalFolders(requiredModuleName, nodeSettings.getGlobalFolders());
    }
    return info;
  }

  @Nullable
  private static ResolvedModuleInfo resolveModuleFromNodeModulesDir(@NotNull VirtualFile requester,
                                                                    @NotNull final String requiredModuleName) {
    final Ref<ResolvedModuleInfo> resolveRef = Ref.create();
    processUpNodeModulesDirs(requester, new Processor<VirtualFile>() {
      @Override
      public boolean process(VirtualFile nodeModulesDir) {
        // Both a file without an extension and a directory are accepted here. The source root
        // stays null until loadDirectory sets it.
        ResolvedModuleInfo info = doResolveModule(null, nodeModulesDir, requiredModuleName, true, true, ModuleType.NODE_MODULES_DIR);
        if (info != null) {
          resolveRef.set(info);
          // Returning false stops the upward walk, so the node_modules closest to the requester
          // wins.
          return false;
        }
        return true;
      }
    });
    return resolveRef.get();
  }

  /**
   * Hands the node_modules folders visible from the requester to the processor, nearest first, until it says stop. With a
   * project, the walk stops at the first folder outside the project's content roots.
   */
  public static void processUpNodeModulesDirs(@Nullable Project project,
                                              @NotNull VirtualFile requester,
                                              @NotNull Processor<? super VirtualFile> nodeModulesDirProcessor) {
    ProjectFileIndex index = project == null ? null : ProjectFileIndex.getInstance(project);
    for (VirtualFile dir = requester.isDirectory() ? requester : requester.getParent();
         dir != null && (index == null || index.getContentRootForFile(dir, false) != null);
         dir = dir.getParent()) {
      VirtualFile nodeModulesDir = dir.findChild(NODE_MODULES);
      if (nodeModulesDir != null && nodeModulesDir.isValid() && nodeModulesDir.isDirectory() &&
          !nodeModulesDirProcessor.process(nodeModulesDir)) {
        return;
      }
    }
  }

  private static void processUpNodeModulesDirs(@NotNull VirtualFile requester,
                                               @NotNull Processor<VirtualFile> nodeModulesDirProcessor) {
    VirtualFile dir = requester;
    // When the requester is a file, the walk starts at its parent. A directory requester is
    // searched itself.
    if (!dir.isDirectory()) {
      dir = requester.getParent();
    }
    while (dir != null) {
      VirtualFile nodeModulesDir = dir.findChild("node_modules");
      if (nodeModulesDir != null && nodeModulesDir.isDirectory() && nodeModulesDir.isValid()) {
        boolean continueIteration = nodeModulesDirProcessor.process(nodeModulesDir);
        if (!continueIteration) {
          break;
        }
      }
      // The walk continues up to the file system root, and each ancestor's node_modules is visited
      // nearest first.
      dir = dir.getParent();
    }
  }

  @Nullable
  private static ResolvedModuleInfo resolveModuleFromGlobalFolders(@NotNull String requiredModuleName,
                                                                   @NotNull List<VirtualFile> globalFolders) {
    for (VirtualFile dir : globalFolders) {
      if (dir.isValid() && dir.isDirectory()) {
        ResolvedModuleInfo info = doResolveModule(null, dir, requiredModuleName, true, true, ModuleType.GLOBAL_FOLDER);
        if (info != null) {
          return info;
        }
      }
    }
    return null;
  }

  @Nullable
  private static ResolvedModuleInfo doResolveModule(@Nullable VirtualFile moduleSourceRoot,
                                                    @NotNull VirtualFile baseDir,
                                                    @NotNull String requiredModuleName,
                                                    boolean resolveFileWithoutExtension,
                                                    boolean resolveDirectory,
                                                    @NotNull ModuleType type) {
    // Backslashes become '/' so that Windows-style paths split on the same separator.
    requiredModuleName = FileUtil.toSystemIndependentName(requiredModuleName);
    int lastSlashInd = requiredModuleName.lastIndexOf('/');
    VirtualFile parentDir;
    String childNamePrefix;
    if (lastSlashInd == -1) {
      parentDir = baseDir;
      childNamePrefix = requiredModuleName;
    }
    else {
      // A leading slash ("/foo") or a trailing slash ("lib/") leaves an empty parent or child
      // name, so no module is resolved.
      if (lastSlashInd == 0 || lastSlashInd == requiredModuleName.length() - 1) {
        return null;
      }
      // For "lib/monitor" the parent is "lib" under baseDir, and the child prefix below is
      // "monitor".
      parentDir = baseDir.findFileByRelativePath(requiredModuleName.substring(0, lastSlashInd));
      if (parentDir == null) {
        return null;
      }
      childNamePrefix = requiredModuleName.substring(lastSlashInd + 1);
    }

    boolean directory = false;
    VirtualFile fileOrDir = null;
    // A directory with the exact name is not loaded yet. The extension candidates below are tried
    // first, so a file "foo.js" wins over a directory "foo".
    if (resolveFileWithoutExtension || resolveDirectory) {
      fileOrDir = parentDir.findChild(childNamePrefix);
      if (fileOrDir != null && fileOrDir.isValid()) {
        if (fileOrDir.isDirectory()) {
          directory = resolveDirectory;
        }
        else if (resolveFileWithoutExtension) {
          if (moduleSourceRoot != null) {
            return new ResolvedModuleInfo(moduleSourceRoot, fileOrDir, type);
          }
          else {
            return new ResolvedModuleInfo(fileOrDir, type);
          }
        }
      }
    }

    // For prefix "foo" this tries foo.js, foo.coffee, foo.json and foo.node in that order, and the
    // first regular file wins.
    for (String ext : FILE_EXTENSIONS_IN_ORDER) {
      VirtualFile childFile = parentDir.findChild(childNamePrefix + ext);
      if (childFile != null && isFile(childFile)) {
        if (moduleSourceRoot != null) {
          return new ResolvedModuleInfo(moduleSourceRoot, childFile, type);
        }
        else {
          return new ResolvedModuleInfo(childFile, type);
        }
      }
    }

    if (directory) {
      // This is reached only when no extension candidate matched, so fileOrDir is the non-null
      // directory found above.
      return loadDirectory(moduleSourceRoot, fileOrDir, type);
    }
    else {
      return null;
    }
  }

  /**
   * Resolves a node module in specified directory, treating the folder as a module: the "main" value of
   * package.json is tried first, then "index".
   *
   * @param moduleSourceRoot root of a directory containing found module (typically a node_modules directory).
   * @param dir              root directory of node module.
   * @param type             type of module.
   *
   * @return resolved module info or <code>null</code> if such module not found.
   */
  @Nullable
  private static ResolvedModuleInfo loadDirectory(@Nullable VirtualFile moduleSourceRoot,
                                                  @NotNull VirtualFile dir,
                                                  @NotNull ModuleType type) {
    VirtualFile packageJson = dir.findChild("package.json");
    String subPath = null;
    boolean resolveDirectory = true;
    if (packageJson != null) {
      subPath = findMainKeyValueInPackageJson(packageJson);
    }
    if (subPath == null) {
      subPath = "index";
      // "index" is looked up with directory loading off, so an "index" directory does not start
      // another loadDirectory pass. A "main" value may still name a directory.
      resolveDirectory = false;
    }
    if (moduleSourceRoot == null) {
      // The first directory entered becomes the source root. Nested loads through "main" pass it
      // on unchanged, so the result keeps the outermost module directory.
      moduleSourceRoot = dir;
    }
    return doResolveModule(moduleSourceRoot, dir, subPath, true, resolveDirectory, type);
  }

  @Nullable
  static String findMainKeyValueInPackageJson(@NotNull VirtualFile packageJson) {
    Pair<String, Long> value = MAIN_KEY_VALUE_FROM_PACKAGE_JSON_CACHE.get(packageJson);
    // A cached entry is reused only while the file's modification count is unchanged. A null
    // result is cached too, so a package.json without a usable "main" is not parsed again until it
    // is edited. The map is synchronized per call only, so two threads may both compute the value,
    // and the last put wins.
    if (value != null && value.second != packageJson.getModificationCount()) {
      value = null;
    }
    if (value == null) {
      String mainPath = calcMainKeyValueInPackageJson(packageJson);
      value = Pair.create(mainPath, packageJson.getModificationCount());
      MAIN_KEY_VALUE_FROM_PACKAGE_JSON_CACHE.put(packageJson, value);
    }
    return value.first;
  }

  @Nullable
  private static String calcMainKeyValueInPackageJson(@NotNull VirtualFile packageJson) {
    JsonElement jsonElement;
    try {
      String text = VfsUtilCore.loadText(packageJson);
      JsonParser jsonParser = new JsonParser();
      jsonElement = jsonParser.parse(text);
    } catch (Exception e) {
      return null;
    }
    if (jsonElement.isJsonObject()) {
      JsonObject rootObj = jsonElement.getAsJsonObject();
      JsonElement mainElement = rootObj.get("main");
      if (mainElement != null && mainElement.isJsonPrimitive()) {
        JsonPrimitive mainValue = mainElement.getAsJsonPrimitive();
        // A numeric or boolean "main" is ignored.
        if (mainValue.isString()) {
          return mainValue.getAsString();
        }
      }
    }
    return null;
  }

  /**
   * The main files of a package directory: those named by "main" and "jsnext:main" of its package.json (first = true),
   * else index.js or index.node (first = false, both fields that file, which may be null).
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

  /** The file a "main" value names under the dir; a last segment without a dot is tried as is, then with ".js", then ".node". */
  @Nullable
  public static VirtualFile findMainModuleByPath(@NotNull VirtualFile dir, @Nullable String main) {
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

  /** As {@link #collectVisibleNodeModules(Map, VirtualFile, NodeSettings)} for the modules of the node_modules folders above the requester. */
  @NotNull
  public static Collection<CompletionModuleInfo> collectVisibleNodeModules(@NotNull Map<String, CompletionModuleInfo> modules,
                                                                           @NotNull Project project,
                                                                           @Nullable VirtualFile requester) {
    if (requester != null) {
      processUpNodeModulesDirs(project, requester, nodeModulesDir -> {
        collectModulesInDirectory(nodeModulesDir, modules, ModuleType.NODE_MODULES_DIR);
        return true;
      });
    }
    return modules.values();
  }

  /** The module the name loads from the node_modules folder closest to the requester, resolved by the search processor. */
  @Nullable
  public static ResolvedModuleInfo resolveModuleFromNodeModulesDir(@NotNull VirtualFile requester,
                                                                   @NotNull String requiredModuleName,
                                                                   @NotNull NodeModuleDirectorySearchProcessor processor) {
    Ref<ResolvedModuleInfo> resolveRef = Ref.create();
    processUpNodeModulesDirs(requester, nodeModulesDir -> {
      ResolvedModuleInfo info = processor.doResolveModule(null, ModuleType.NODE_MODULES_DIR, nodeModulesDir, requiredModuleName, true, true);
      if (info == null) return true;
      resolveRef.set(info);
      return false;
    });
    return resolveRef.get();
  }

  /**
   * The module the name loads through Yarn Plug'n'Play: the package folder that the Yarn manager finds for the nearest
   * package.json declaring the dependency, resolved there by the search processor (as the 038 copy of this class does).
   */
  @Nullable
  public static ResolvedModuleInfo resolveYarnModule(@NotNull Project project,
                                                     @NotNull String requiredModuleName,
                                                     @NotNull VirtualFile requester,
                                                     @NotNull NodeModuleDirectorySearchProcessor processor) {
    boolean scoped = requiredModuleName.startsWith("@") && requiredModuleName.indexOf('/') >= 0;
    int separatorInd = requiredModuleName.indexOf('/');
    if (separatorInd > 0 && scoped) {
      separatorInd = requiredModuleName.indexOf('/', separatorInd + 1);
    }
    String dependencyName = separatorInd >= 0 ? requiredModuleName.substring(0, separatorInd) : requiredModuleName;
    Ref<VirtualFile> packageJsonRef = Ref.create();
    PackageJsonUtil.processUpPackageJsonFiles(project, requester, packageJson -> {
      if (PackageJsonUtil.getOrCreateData(packageJson).isDependencyOfAnyType(dependencyName)) {
        packageJsonRef.set(packageJson);
        return false;
      }
      return true;
    });
    VirtualFile packageJson = packageJsonRef.get();
    if (packageJson == null) return null;
    VirtualFile dependencyRoot =
      com.intellij.javascript.nodejs.library.yarn.YarnPnpManager.getInstance(project).findInstalledPackageDir(packageJson, dependencyName);
    VirtualFile nodeModulesParent = dependencyRoot != null ? dependencyRoot.getParent() : null;
    if (scoped && nodeModulesParent != null) nodeModulesParent = nodeModulesParent.getParent();
    if (nodeModulesParent == null) return null;
    return processor.doResolveModule(dependencyRoot, ModuleType.NODE_MODULES_DIR, nodeModulesParent, requiredModuleName, true, true);
  }

  /**
   * The file a module's main file hands its exports on to with {@code module.exports = require("./other")}, resolved
   * from the main file's folder; empty when the main file does not re-export another module that way.
   */
  @NotNull
  public static Collection<VirtualFile> getCommonJSReExportForModule(@NotNull Project project, @NotNull VirtualFile mainFile) {
    VirtualFile dir = mainFile.getParent();
    PsiFile psiFile = mainFile.isValid() ? PsiManager.getInstance(project).findFile(mainFile) : null;
    String path = psiFile == null || dir == null ? null : CommonJSUtil.getNodeJsRedirectPath(psiFile);
    if (path == null) return Collections.emptyList();
    ResolvedModuleInfo info = NodeModuleDirectorySearchProcessor.PROCESSOR.doResolveModule(null, ModuleType.EXACT_PATH, dir, path, true, true);
    return info == null ? Collections.emptyList() : Collections.singletonList(info.getModuleMainFile());
  }

  @Nullable
  public static VirtualFile findAncestorNodeModulesDir(@NotNull VirtualFile fileOrDir) {
    return JSLibraryUtil.findAncestorLibraryDir(fileOrDir, NODE_MODULES);
  }

  /** The main files of a package: "jsnext:main" and "main". */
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

    /** jsnext:main first, then main, without nulls. */
    @NotNull
    public Collection<VirtualFile> getFiles() {
      List<VirtualFile> files = new java.util.ArrayList<>(2);
      if (myJsNextMain != null) files.add(myJsNextMain);
      if (myMain != null) files.add(myMain);
      return files;
    }
  }

  @Nullable
  public static String getScopeByPackageName(@NotNull String packageName) {
    if (packageName.startsWith("@")) {
      // The search starts after the '@'. A scope with no slash after it gives null.
      int slashInd = packageName.indexOf('/', 1);
      if (slashInd > 0) {
        return packageName.substring(0, slashInd);
      }
    }
    return null;
  }

  public static boolean isScopeDir(@Nullable VirtualFile dir) {
    // Any directory whose name starts with '@' counts as a scope, whatever it contains.
    return dir != null && dir.isDirectory() && isScopeDirName(dir.getNameSequence());
  }

  public static boolean isScopeDirName(@NotNull CharSequence dirName) {
    return com.intellij.openapi.util.text.StringUtil.startsWithChar(dirName, '@');
  }

  /**
   * The package directory holding the file: the child of the nearest node_modules ancestor, or the level below it
   * when that child is a scope directory. For example, node_modules/@s/p/lib/a.js gives p, and node_modules/lodash/x.js
   * gives lodash. A path with no node_modules ancestor gives null.
   */
  @Nullable
  public static VirtualFile findDependencyRoot(@NotNull VirtualFile fileOrDir) {
    VirtualFile pkg = fileOrDir;
    VirtualFile scope = fileOrDir;
    while (scope != null) {
      VirtualFile parent = scope.getParent();
      if (parent != null && parent.isDirectory() && com.intellij.openapi.util.text.StringUtil.equals(NODE_MODULES, parent.getNameSequence())) {
        return isScopeDir(scope) ? pkg : scope;
      }
      pkg = scope;
      scope = parent;
    }
    return null;
  }

  static boolean isFile(@Nullable VirtualFile file) {
    return file != null && file.isValid() && !file.isDirectory();
  }
}
