package com.intellij.lang.ruby.rbs.ruby.workspace.storage;

import com.intellij.platform.backend.workspace.VirtualFileUrl;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Workspace-model entity of the bundled RBS signatures (rubysigs) library: its root directories
 * and the rbs and Ruby versions the signatures were made for, each null when not recorded.
 */
public interface RbsRubysigsLibraryEntity {
  @NotNull List<VirtualFileUrl> getRoots();

  @Nullable String getUsedRbsVersion();

  @Nullable String getUsedRubyVersion();
}
