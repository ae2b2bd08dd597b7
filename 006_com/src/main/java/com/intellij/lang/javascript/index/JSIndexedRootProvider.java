/*
 * Gives the indexing framework the predefined JavaScript library files to index. The required set
 * is cached in a volatile field. A listener clears it when predefined library providers change,
 * and it is rebuilt on the next read or once any cached file turns invalid.
 * getPredefinedLibraryFiles takes a project's library files from its manager and reloads them once
 * if some are invalid.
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

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class JSIndexedRootProvider extends ScriptingIndexableSetContributor {
  /**
   * Null means not yet computed or reset by the listener; volatile makes that reset visible to
   * threads reading it.
   */
  private volatile Set<VirtualFile> myRequiredLibraryFiles;

  public JSIndexedRootProvider() {
    // The listener's disposable follows this contributor's extension, so the listener goes away
    // when the contributor is unloaded.
    JSPredefinedLibraryProvider.EP_NAME.addExtensionPointListener(() -> {
      myRequiredLibraryFiles = null;
    }, ExtensionPointUtil.createExtensionDisposable(this, IndexableSetContributor.EP_NAME));
  }


  protected Set<VirtualFile> getPredefinedLibraryFiles(@NotNull Project project) {
    final JSPredefinedLibraryManager predefinedLibraryManager = JSPredefinedLibraryManager.getPredefinedLibraryManager(project);
    Set<VirtualFile> files = predefinedLibraryManager.getLibraryFiles();
    if (VfsUtilCore.hasInvalidFiles(files)) {
      // reload when cached files have become invalid
      predefinedLibraryManager.invalidatePredefinedLibrariesCache();
      // This second result is returned as it is, with no further validity check.
      files = predefinedLibraryManager.getLibraryFiles();
    }
    return files;
  }

  @NotNull
  @Override
  public Set<VirtualFile> getPredefinedFilesToIndex() {
    // Reading the field once keeps the check and the return on the same set even if the listener
    // clears it meanwhile.
    Set<VirtualFile> requiredLibraryFiles = myRequiredLibraryFiles;
    if (requiredLibraryFiles == null || VfsUtilCore.hasInvalidFiles(requiredLibraryFiles)) {
      // recompute when not cached yet or cached files have become invalid
      requiredLibraryFiles = myRequiredLibraryFiles = JSPredefinedLibraryProvider.getAllRequiredLibraryFilesToIndex();
    }
    return requiredLibraryFiles;
  }

  @Override
  public LibraryKind getLibraryKind() {
    return JSLibraryKind.INSTANCE;
  }
}
