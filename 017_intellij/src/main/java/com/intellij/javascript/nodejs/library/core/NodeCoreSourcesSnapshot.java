/*
 * Takes one snapshot of the files under a Node core-modules source directory and answers lookups
 * against it. The constructor walks the directory once under a read action, keying each file by
 * its relative path without extension (for example "internal/util.js" becomes "internal/util"). It
 * then copies the results into immutable maps and a set, so later calls read fixed data and never
 * touch the file system again. Which modules count as public or get indexed is decided by
 * NodeCoreModulesCatalog.INSTANCE.
 */
package com.intellij.javascript.nodejs.library.core;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileVisitor;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class NodeCoreSourcesSnapshot {

  private static final Logger LOG = Logger.getInstance(NodeCoreSourcesSnapshot.class);

  private final VirtualFile myCoreModulesSrcDir;
  /**
   * Holds every file found, keyed by its extension-less path relative to the source directory.
   * Files in subdirectories keep their folder prefix in the key.
   */
  private final ImmutableMap<String, VirtualFile> myAllPathToFileMap;
  private final ImmutableMap<String, VirtualFile> myPublicModuleToFileMap;
  /**
   * Holds the same files as myAllPathToFileMap, as a set, so membership checks need no key.
   */
  private final ImmutableSet<VirtualFile> myAllFiles;

  NodeCoreSourcesSnapshot(@NotNull final VirtualFile coreModulesSrcDir) {
    myCoreModulesSrcDir = coreModulesSrcDir;
    // The directory walk reads the virtual file system, so it runs inside a read action.
    final Map<String, VirtualFile> pathToFileMap = ReadAction.compute(() -> buildPathToFileMap(coreModulesSrcDir));

    final Map<String, VirtualFile> publicModules = ContainerUtil.newHashMap();
    for (Map.Entry<String, VirtualFile> entry: pathToFileMap.entrySet()) {
      // Keys already lack their last extension, so this strips one more: "foo.bar.js" was stored
      // as "foo.bar" and is checked here as "foo". If two entries reduce to the same name, the
      // later one replaces the earlier.
      final String moduleName = FileUtil.getNameWithoutExtension(entry.getKey());
      if (NodeCoreModulesCatalog.INSTANCE.isPublicCoreModule(moduleName)) {
        publicModules.put(moduleName, entry.getValue());
      }
    }

    myAllPathToFileMap = ImmutableMap.copyOf(pathToFileMap);
    myPublicModuleToFileMap = ImmutableMap.copyOf(publicModules);
    myAllFiles = ImmutableSet.copyOf(pathToFileMap.values());
  }

  @NotNull
  VirtualFile getCoreModulesSrcDir() {
    return myCoreModulesSrcDir;
  }

  /**
   * Only files seen during the construction-time walk match. Files added to the directory later do
   * not.
   */
  boolean isCoreModuleFile(@NotNull VirtualFile file) {
    return myAllFiles.contains(file);
  }

  @Nullable
  public VirtualFile getFileByModuleName(@NotNull String moduleName) {
    return myAllPathToFileMap.get(moduleName);
  }

  private static Map<String, VirtualFile> buildPathToFileMap(@NotNull final VirtualFile coreModulesSrcDir) {
    // An invalid or non-directory root is logged as an error and yields an empty map. The snapshot
    // then holds no files rather than failing.
    if (!coreModulesSrcDir.isValid() || !coreModulesSrcDir.isDirectory()) {
      LOG.error(coreModulesSrcDir.getPath() + " isValid: " + coreModulesSrcDir.isValid() + ", isDirectory: " + coreModulesSrcDir.isDirectory());
      return Collections.emptyMap();
    }
    final Map<String, VirtualFile> pathToFile = ContainerUtil.newHashMap();
    VfsUtilCore.visitChildrenRecursively(coreModulesSrcDir, new VirtualFileVisitor() {
      @Override
      public boolean visitFile(@NotNull VirtualFile file) {
        if (!file.isDirectory()) {
          String relativePath = VfsUtilCore.getRelativePath(file, coreModulesSrcDir);
          if (relativePath == null) {
            LOG.error("Cannot find relative path: " + file.getPath() + " relative to " + coreModulesSrcDir.getPath());
          }
          else {
            // Files that differ only in their last extension share a key, so the one visited later
            // wins.
            pathToFile.put(FileUtil.getNameWithoutExtension(relativePath), file);
          }
        }
        // Returning true keeps the walk going into subdirectories.
        return true;
      }
    });
    return pathToFile;
  }

  @NotNull
  Set<VirtualFile> getFilesToIndex() {
    final Set<VirtualFile> result = new HashSet<>();
    for (Map.Entry<String, VirtualFile> entry: myAllPathToFileMap.entrySet()) {
      final String moduleName = FileUtil.getNameWithoutExtension(entry.getKey());
      if (NodeCoreModulesCatalog.INSTANCE.isIncludedCoreModule(moduleName)) {
        result.add(entry.getValue());
      }
    }
    return result;
  }

}
