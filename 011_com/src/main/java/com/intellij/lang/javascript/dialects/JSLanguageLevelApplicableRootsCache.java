/*
 * Caches, per project, the library directories that JSLanguageLevelPusher reports as applicable,
 * building them lazily on first read. Two message-bus listeners drop the cache: every project
 * roots change, and any workspace-model change that touches library entities. One lock covers both
 * the reset and the lazy rebuild, so the reset cannot interleave with the build, and the first
 * read after a reset computes a fresh list.
 */
package com.intellij.lang.javascript.dialects;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.intellij.ProjectTopics;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootEvent;
import com.intellij.openapi.roots.ModuleRootListener;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.messages.MessageBusConnection;
import com.intellij.workspaceModel.ide.WorkspaceModelChangeListener;
import com.intellij.workspaceModel.ide.WorkspaceModelTopics;
import com.intellij.workspaceModel.storage.EntityChange;
import com.intellij.workspaceModel.storage.VersionedStorageChange;
import com.intellij.workspaceModel.storage.bridgeEntities.LibraryEntity;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class JSLanguageLevelApplicableRootsCache {
  static JSLanguageLevelApplicableRootsCache getInstance(@NotNull Project project) {
    return project.getService(JSLanguageLevelApplicableRootsCache.class);
  }

  /**
   * Guards applicableDirs; every read and write of it happens inside this lock.
   */
  private final Object LOCK = new Object();

  private final Project myProject;
  @Nullable
  private ImmutableCollection<VirtualFile> applicableDirs;


  JSLanguageLevelApplicableRootsCache(@NotNull Project project) {
    myProject = project;
    final MessageBusConnection messageBusConnection = myProject.getMessageBus().connect();
    messageBusConnection.subscribe(ProjectTopics.PROJECT_ROOTS, new ModuleRootListener() {
      @Override
      public void rootsChanged(@NotNull ModuleRootEvent event) {
        // Every root change resets, also one coming only from the workspace model: a module's
        // dependencies, content roots or SDK change there without any library entity changing.
        resetCachedDirs();
      }
    });
    messageBusConnection.subscribe(WorkspaceModelTopics.CHANGED, new WorkspaceModelChangeListener() {
      @Override
      public void changed(@NotNull VersionedStorageChange event) {
        List<EntityChange<LibraryEntity>> changes = event.getChanges(LibraryEntity.class);
        // Only library entity changes reset here; other root changes reach resetCachedDirs through
        // the rootsChanged listener above.
        if (!changes.isEmpty()) {
          resetCachedDirs();
        }
      }
    });
  }

  private void resetCachedDirs() {
    synchronized (LOCK) {
      // Only clears the field; the costly recomputation waits for the next read.
      applicableDirs = null;
    }
  }

  @NotNull
  Collection<VirtualFile> getApplicableDirs() {
    synchronized (LOCK) {
      if (applicableDirs == null) {
        // Computed under the lock, so concurrent callers wait for one build rather than run it
        // twice, and the immutable copy keeps callers from changing the cached snapshot.
        applicableDirs = ImmutableList.copyOf(JSLanguageLevelPusher.getApplicableLibraryFiles(myProject));
      }
      return applicableDirs;
    }
  }

}
