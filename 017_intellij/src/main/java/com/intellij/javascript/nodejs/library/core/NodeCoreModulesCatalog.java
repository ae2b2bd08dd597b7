package com.intellij.javascript.nodejs.library.core;

import com.intellij.javascript.nodejs.library.NodeJsCoreLibraryUtil;
import org.jetbrains.annotations.NotNull;

/**
 * Which files of the fetched core module sources stand for modules: a public core module is one a program can require by
 * name (the names listed with the plugin, see {@link NodeJsCoreLibraryUtil#isCoreModuleName}); the sources indexed are
 * those of the public modules.
 */
final class NodeCoreModulesCatalog {
  static final NodeCoreModulesCatalog INSTANCE = new NodeCoreModulesCatalog();

  private NodeCoreModulesCatalog() {
  }

  boolean isPublicCoreModule(@NotNull String moduleName) {
    return NodeJsCoreLibraryUtil.isCoreModuleName(moduleName);
  }

  boolean isIncludedCoreModule(@NotNull String moduleName) {
    return isPublicCoreModule(moduleName);
  }
}
