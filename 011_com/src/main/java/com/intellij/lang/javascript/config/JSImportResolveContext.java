/*
 * Settings that steer module path resolution: a required context directory, node-module search
 * processor and roots provider, plus defaulted options for path mappings, base URL, symlinks, root
 * directories, URL encoding, folder results, module suffixes and prefix/postfix pairs. Its equals
 * and hashCode take part in JSFileImportsBase equality.
 */
package com.intellij.lang.javascript.config;

import com.intellij.lang.javascript.frameworks.modules.JSDirectorySearchProcessor;
import com.intellij.lang.javascript.frameworks.modules.JSModulePathSubstitution;
import com.intellij.lang.javascript.modules.JSFileResolveRootsProvider;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface JSImportResolveContext {
  @NotNull
  VirtualFile contextDirectory();

  @NotNull
  default Collection<JSModulePathSubstitution> pathsMappings() {
    // The defaults describe a context with no mappings, no base URL and no extra roots, so an
    // implementation overrides only what its configuration sets.
    return Collections.emptySet();
  }

  @Nullable
  default VirtualFile baseUrl() {
    return null;
  }

  default boolean preserveSymlinks() {
    return false;
  }

  @NotNull
  default Collection<VirtualFile> getRootDirs() {
    return Collections.emptyList();
  }

  /**
   * Behavior similar to node resolution
   */
  default boolean isNodeLikeResolution() {
    return true;
  }

  default boolean isUrlEncoded() {
    return false;
  }

  /**
   * Whether folders are allowed as resolve results; not allowed by default
   */
  default boolean isAllowFolders() {
    return false;
  }

  /**
   * Module suffixes are added for imports
   */
  @NotNull
  default Collection<String> getModuleSuffixes() { return Collections.emptyList(); }

  @NotNull
  default Collection<PrefixPostfix> getPrefixPostfix() { return Collections.emptyList(); }

  @NotNull
  JSDirectorySearchProcessor getNodeModuleSearchProcessor();

  @NotNull
  JSFileResolveRootsProvider getRootsProvider();

  /**
   * Holds one prefix and postfix pair as final public fields, both non-null.
   */
  class PrefixPostfix {
    @NotNull public final String prefix;
    @NotNull public final String postfix;

    public PrefixPostfix(@NotNull String prefix, @NotNull String postfix) {
      this.prefix = prefix;
      this.postfix = postfix;
    }
  }
}
