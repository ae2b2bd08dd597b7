// Stand-in for the host: hands a batch event of the file system to a single-file listener.
package com.intellij.openapi.vfs.impl;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileEvent;
import com.intellij.openapi.vfs.VirtualFileListener;
import com.intellij.openapi.vfs.VirtualFilePropertyEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent;
import org.jetbrains.annotations.NotNull;

public final class BulkVirtualFileListenerAdapter {
  private BulkVirtualFileListenerAdapter() {
  }

  /** Nothing is told before a change here. */
  public static void fireBefore(@NotNull VirtualFileListener listener, @NotNull VFileEvent event) {
  }

  /** Tells the listener of a created, deleted or changed file or of a changed property; other events are not handed on here. */
  public static void fireAfter(@NotNull VirtualFileListener listener, @NotNull VFileEvent event) {
    VirtualFile file = event.getFile();
    if (file == null) {
      return;
    }
    if (event instanceof VFileCreateEvent) {
      listener.fileCreated(new VirtualFileEvent(null, file, file.getName(), file.getParent()));
    }
    else if (event instanceof VFileContentChangeEvent) {
      listener.contentsChanged(new VirtualFileEvent(event.getRequestor(), file, file.getName(), file.getParent()));
    }
    else if (event instanceof VFileDeleteEvent) {
      listener.fileDeleted(new VirtualFileEvent(null, file, file.getName(), file.getParent()));
    }
    else if (event instanceof VFilePropertyChangeEvent) {
      VFilePropertyChangeEvent change = (VFilePropertyChangeEvent)event;
      listener.propertyChanged(new VirtualFilePropertyEvent(null, file, change.getPropertyName(), change.getOldValue(), change.getNewValue()));
    }
  }
}
