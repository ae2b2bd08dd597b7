/*
 * Supplies the JavaScript predefined library files that indexing should cover. Per-project files
 * come from the project's predefined library manager, which is told to rebuild its cache when any
 * returned file is invalid. Project-independent required files are cached in a volatile field,
 * recomputed when null or stale, and cleared whenever the predefined library provider extension
 * point changes.
 */
package com.intellij.lang.javascript.index;

import com.intellij.lang.javascript.library.JSLibraryKind;
import com.intellij.lang.javascript.library.JSPredefinedLibraryManager;
import com.intellij.lang.javascript.library.JSPredefinedLibraryProvider;
import com.intellij.openapi.extensions.ExtensionPointUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.libraries.LibraryKind;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.indexing.IndexableSetContributor;
import com.intellij.webcore.libraries.ScriptingIndexableSetContributor;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public final class JSIndexedRootProvider extends ScriptingIndexableSetContributor {

  /**
   * Null means not yet computed or reset by an extension change; it is written without locking, so
   * concurrent callers may both recompute.
   */
  private volatile Set<VirtualFile> myRequiredLibraryFiles;

  public JSIndexedRootProvider() {
    // The disposable ends the listener when this contributor's extension is removed.
    JSPredefinedLibraryProvider.EP_NAME.addChangeListener(() -> {
      myRequiredLibraryFiles = null;
    }, ExtensionPointUtil.createExtensionDisposable(this, IndexableSetContributor.EP_NAME));
  }

  @Override
  protected Set<VirtualFile> getPredefinedLibraryFiles(final @NotNull Project project) {
    JSPredefinedLibraryManager peLibMan = JSPredefinedLibraryManager.getPredefinedLibraryManager(project);
    Set<VirtualFile> result = peLibMan.getLibraryFiles();

    // On any invalid file, rebuild the cache and fetch once more; the second result is returned
    // unchecked.
    if (VfsUtilCore.hasInvalidFiles(result)) {
      peLibMan.invalidatePredefinedLibrariesCache();
      result = peLibMan.getLibraryFiles();
    }

    return result;
  }

  /** The project's predefined library files, as a list. */
  public @NotNull List<VirtualFile> getLibraryFiles(@NotNull Project project) {
    // A fresh list, so callers can modify it without touching the manager's set.
    return new ArrayList<>(getPredefinedLibraryFiles(project));
  }

  @Override
  public @NotNull Set<VirtualFile> getPredefinedFilesToIndex() {
    // Reading the field once into a local keeps a concurrent reset to null from making this return
    // null.
    Set<VirtualFile> result = myRequiredLibraryFiles;
    if (result == null || VfsUtilCore.hasInvalidFiles(result)) {
      result = JSPredefinedLibraryProvider.getAllRequiredLibraryFilesToIndex();
      myRequiredLibraryFiles = result;
    }

    return result;
  }

  @Override
  public LibraryKind getLibraryKind() {
    return JSLibraryKind.INSTANCE;
  }

  public @NotNull String getDebugName() {
    return "JS required libraries";
  }
}
