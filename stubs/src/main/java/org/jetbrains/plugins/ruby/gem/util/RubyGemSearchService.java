// Stand-in for the host: finds the gems of a Ruby SDK (no gems here).
package org.jetbrains.plugins.ruby.gem.util;

import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public class RubyGemSearchService {
  private static final RubyGemSearchService INSTANCE = new RubyGemSearchService();

  public static @NotNull RubyGemSearchService getInstance() {
    return INSTANCE;
  }

  /** The installed gems of the SDK with the given name. */
  public @NotNull List<FoundGem> findGems(@NotNull Sdk sdk, @NotNull String name) {
    return List.of();
  }

  /** A gem found in the SDK, with its directory. */
  public interface FoundGem {
    @NotNull VirtualFile getFile();
  }
}
