/*
 * Resolves a Node-style module name against a base directory into a file. When resolveDirectory is
 * set it first tries the exact name, then the name with each extension from NodeModuleSearchUtil
 * in order, and finally, if the name is a directory, that directory's package.json entry or its
 * index. doResolveModule and loadDirectory call each other; loadDirectory passes
 * respectPackageJson false, so at most one package.json is followed.
 */
package com.intellij.javascript.nodejs;

import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeModuleDirectorySearchProcessor implements com.intellij.lang.javascript.frameworks.modules.JSDirectorySearchProcessor {

  public static final NodeModuleDirectorySearchProcessor PROCESSOR = new NodeModuleDirectorySearchProcessor();

  public ResolvedModuleInfo doResolveModule(@Nullable VirtualFile moduleSourceRoot,
                                            @NotNull ModuleType type,
                                            @NotNull VirtualFile baseDir,
                                            @NotNull String requiredModuleName,
                                            boolean resolveDirectory,
                                            boolean respectPackageJson) {
    requiredModuleName = FileUtil.toSystemIndependentName(requiredModuleName);
    VirtualFile parentDir;
    // Splits at the last slash, e.g. "lib/util" gives parent baseDir/lib and prefix "util"; a
    // leading or trailing slash, as in "/x" or "x/", returns null.
    int lastSlashInd = requiredModuleName.lastIndexOf('/');

    final String childNamePrefix;
    if (lastSlashInd == -1) {
      parentDir = baseDir;
      childNamePrefix = requiredModuleName;
    }
    else {
      if (lastSlashInd == 0 || lastSlashInd == requiredModuleName.length() - 1) {
        return null;
      }
      final String subDir = requiredModuleName.substring(0, lastSlashInd);
      parentDir = baseDir.findFileByRelativePath(subDir);
      if (parentDir == null) {
        return null;
      }
      childNamePrefix = requiredModuleName.substring(lastSlashInd + 1);
    }
    boolean isDirectory = false;
    VirtualFile fileOrDir = null;
    if (resolveDirectory) {
      // "." and ".." map to the parent directory itself or its parent rather than to a child
      // lookup; a root with no parent leaves fileOrDir null.
      if (childNamePrefix.equals("..")) {
        fileOrDir = parentDir.getParent();
      }
      else if (childNamePrefix.equals(".")) {
        fileOrDir = parentDir;
      }
      else {
        fileOrDir = parentDir.findChild(childNamePrefix);
      }
      if (fileOrDir != null && fileOrDir.isValid()) {
        // An exact file match wins over the extension variants; a directory is only remembered for
        // the fallback below.
        if (!fileOrDir.isDirectory()) {
          if (moduleSourceRoot != null) {
            return new ResolvedModuleInfo(moduleSourceRoot, fileOrDir, type);
          }
          return new ResolvedModuleInfo(fileOrDir, type);
        }
        isDirectory = true;
      }
    }
    // A file named prefix plus an extension is preferred over a directory named prefix.
    for (String ext : getExtensions()) {
      VirtualFile childFile = parentDir.findChild(childNamePrefix + ext);
      if (childFile != null && NodeModuleSearchUtil.isFile(childFile)) {
        if (moduleSourceRoot != null) {
          return new ResolvedModuleInfo(moduleSourceRoot, childFile, type);
        }
        return new ResolvedModuleInfo(childFile, type);
      }
    }
    if (isDirectory && fileOrDir != null) {
      return loadDirectory(moduleSourceRoot, fileOrDir, type, respectPackageJson);
    }
    return null;
  }

  protected String[] getExtensions() {
    return NodeModuleSearchUtil.FILE_EXTENSIONS_IN_ORDER;
  }

  @Nullable
  public ResolvedModuleInfo loadDirectory(@Nullable VirtualFile moduleSourceRoot,
                                           @NotNull VirtualFile dir,
                                           @NotNull ModuleType type,
                                           boolean respectPackageJson) {
    // The directory's index file is the default entry.
    String subPath = "index";
    boolean resolveDirectory = false;
    if (respectPackageJson) {
      VirtualFile packageJson = dir.findChild("package.json");
      if (packageJson != null) {
        String main = findPathInPackageJson(packageJson);
        if (main != null) {
          subPath = main;
          // The main path may name a file directly, so the exact-name lookup is enabled for it.
          resolveDirectory = true;
        }
      }
    }
    if (moduleSourceRoot == null) {
      // Later file matches are then reported relative to this package directory.
      moduleSourceRoot = dir;
    }
    // respectPackageJson is false here, so a main path that is itself a directory resolves through
    // its index only, which ends the mutual recursion.
    return doResolveModule(moduleSourceRoot, type, dir, subPath, resolveDirectory, false);
  }

  /** The entry file of a package directory: its package.json entry, else its index file. */
  @Override
  @Nullable
  public VirtualFile loadDirectory(@NotNull VirtualFile directory) {
    ResolvedModuleInfo info = loadDirectory(null, directory, ModuleType.NODE_MODULES_DIR, true);
    return info == null ? null : info.getModuleMainFile();
  }

  protected String findPathInPackageJson(VirtualFile json) {
    return NodeModuleSearchUtil.findMainKeyValueInPackageJson(json);
  }

  /** The path the package data names as the module's entry ("main"); subclasses may read another field. */
  protected String findPathInPackageJson(@NotNull PackageJsonData data) {
    return data.getMain();
  }
}
