// Stand-in for the host: the path mappings users define per remote server (none here).
package com.jetbrains.plugins.remotesdk.ui;

import com.intellij.openapi.project.Project;
import com.intellij.util.PathMappingSettings;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RemoteMappingsManager {
  private static final RemoteMappingsManager INSTANCE = new RemoteMappingsManager();

  public static @NotNull RemoteMappingsManager getInstance(@NotNull Project project) {
    return INSTANCE;
  }

  public @Nullable Mappings getForServer(@NotNull String prefix, @NotNull String serverId) {
    return null;
  }

  /** The mappings of one server. */
  public static class Mappings {
    private final PathMappingSettings mySettings = new PathMappingSettings();

    public @NotNull PathMappingSettings getSettings() {
      return mySettings;
    }
  }
}
