// Stand-in for the host: SDKs kept in the workspace model (none here).
package com.intellij.workspaceModel.ide.impl.legacyBridge.sdk;

import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.platform.backend.workspace.WorkspaceModel;
import com.intellij.workspaceModel.core.fileIndex.WorkspaceFileIndex;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SdkBridgeImpl {
  private SdkBridgeImpl() {
  }

  /** The SDK the file set belongs to, or null. */
  public static @Nullable Sdk findSdk(@NotNull WorkspaceModel.EntityStorage storage, @NotNull WorkspaceFileIndex.WorkspaceFileSet fileSet) {
    return null;
  }
}
