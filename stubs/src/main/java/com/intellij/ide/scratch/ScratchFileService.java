// Stand-in for the host: scratch files (none can be created here) and their languages.
package com.intellij.ide.scratch;

import com.intellij.lang.Language;
import com.intellij.lang.PerFileMappings;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

import java.io.IOException;

/**
 * findFile always throws IOException here, where the IDE would create the file; values set on the
 * returned language mapping are discarded.
 */
public class ScratchFileService {
  private static final ScratchFileService INSTANCE = new ScratchFileService();

  public enum Option {create_new_always}

  public static @NotNull ScratchFileService getInstance() {
    return INSTANCE;
  }

  public VirtualFile findFile(@NotNull RootType rootType, @NotNull String pathName, @NotNull Option option) throws IOException {
    throw new IOException("Scratch files are not available: " + pathName);
  }

  public @NotNull PerFileMappings<Language> getScratchesMapping() {
    return (file, value) -> {
    };
  }
}
