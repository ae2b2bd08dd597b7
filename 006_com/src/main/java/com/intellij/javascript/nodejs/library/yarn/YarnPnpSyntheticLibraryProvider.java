/*
 * Exposes Yarn PnP synthetic libraries as additional project library roots. A library is added
 * only for PnP files whose library name appears in at least one JSLibraryMappings entry. The
 * mapping lookup runs under a recursion guard, because building file-index extensions can re-enter
 * this provider. A blocked re-entry is logged as an error, and the caller then receives an empty
 * list.
 */
package com.intellij.javascript.nodejs.library.yarn;

import com.intellij.lang.javascript.library.JSLibraryMappings;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.AdditionalLibraryRootsProvider;
import com.intellij.openapi.roots.SyntheticLibrary;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.RecursionGuard;
import com.intellij.openapi.util.RecursionManager;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class YarnPnpSyntheticLibraryProvider extends AdditionalLibraryRootsProvider {
  private static final Logger LOG = Logger.getInstance(YarnPnpSyntheticLibraryProvider.class);
  private final RecursionGuard<YarnPnpSyntheticLibraryProvider> myRecursionGuard =
    RecursionManager.createGuard(getClass().getName());

  /**
   * Provides {@link YarnPnpSyntheticLibrary} for each PnP file
   * whose library name is used in any {@link JSLibraryMappings library mapping}.
   */
  @NotNull
  @Override
  public Collection<SyntheticLibrary> getAdditionalProjectLibraries(@NotNull Project project) {
    List<YarnPnpFile> pnpFiles = YarnPnpManager.getInstance(project).getPnpFiles();

    // Returns early when there are no PnP files, so neither the recursion guard nor the mapping
    // service is used.
    if (pnpFiles.isEmpty()) {
      return Collections.emptyList();
    }

    return ContainerUtil.notNullize(computeFileIndexExtensionPreventingRecursion(() -> {
      JSLibraryMappings mappings = JSLibraryMappings.getInstance(project);

      return ContainerUtil.mapNotNull(pnpFiles, file -> {
        String libraryName = file.getLibraryName();

        // A PnP file with no name, or whose name has no mappings, contributes nothing.
        // createLibrary is also allowed to return null, and mapNotNull drops that result too.
        return libraryName != null && !mappings.getMappingsByLibraryName(libraryName).isEmpty()
               ? file.createLibrary()
               : null;
      });
    }));
  }

  @Nullable
  public <T> T computeFileIndexExtensionPreventingRecursion(@NotNull Computable<T> computation) {
    // Returns null when this provider is already computing further up the same call stack. A
    // computation that itself returns null is logged in the same way.
    T result = myRecursionGuard.doPreventingRecursion(this, false, computation);
    if (result == null) {
      LOG.error(new Throwable("Recursion prevented when computing FileIndex extension"));
    }
    return result;
  }
}
