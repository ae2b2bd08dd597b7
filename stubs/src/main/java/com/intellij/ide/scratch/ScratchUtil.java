// Stand-in for the host: scratch file helpers (no scratch files here).
package com.intellij.ide.scratch;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.Nullable;

public final class ScratchUtil {
  public static boolean isScratch(@Nullable VirtualFile file) {
    return false;
  }
}
