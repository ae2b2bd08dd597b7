// Stand-in for the host: lists the npm packages installed under a folder; here it finds none.
package com.intellij.javascript.nodejs.settings;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.util.Collections;
import java.util.List;

public final class NodeInstalledPackagesProvider {
  private static final NodeInstalledPackagesProvider INSTANCE = new NodeInstalledPackagesProvider();

  public static @NotNull NodeInstalledPackagesProvider getInstance() {
    return INSTANCE;
  }

  public @NotNull List<InstalledPackage> listInstalledPackages(@NotNull File packageRoot, @Nullable Object interpreter) {
    return Collections.emptyList();
  }

  /** One installed package: its name and version. */
  public interface InstalledPackage {
    @NotNull String getName();

    @Nullable String getVersion();
  }
}
