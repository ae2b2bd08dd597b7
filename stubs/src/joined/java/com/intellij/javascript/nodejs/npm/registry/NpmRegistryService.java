// Stand-in for the host: the npm registry client (no network here: nothing is cached and nothing is fetched).
package com.intellij.javascript.nodejs.npm.registry;

import com.intellij.javascript.nodejs.npm.AvailablePackageVersions;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

public class NpmRegistryService {
  private static final NpmRegistryService INSTANCE = new NpmRegistryService();

  public static @NotNull NpmRegistryService getInstance() {
    return INSTANCE;
  }

  /** The versions of the package cached from an earlier fetch; none here. */
  public @Nullable AvailablePackageVersions getCachedPackageVersions(@NotNull String packageName) {
    return null;
  }

  /** The cached versions of the package, or those a fetch brings; no registry is reached here, so none. */
  public @NotNull Future<AvailablePackageVersions> getCachedOrFetchPackageVersionsFuture(@NotNull String packageName) {
    return CompletableFuture.completedFuture(getCachedPackageVersions(packageName));
  }

  /** Fetches the versions of the package from the registry; no registry is reached here, so the fetch ends with none. */
  public @NotNull org.jetbrains.concurrency.Promise<AvailablePackageVersions> asyncUpdateAndGetPackageVersions(@NotNull String packageName) {
    return org.jetbrains.concurrency.Promises.resolvedPromise(null);
  }
}
