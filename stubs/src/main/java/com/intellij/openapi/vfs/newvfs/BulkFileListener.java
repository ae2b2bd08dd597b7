// Stand-in for the host: hears batches of file system changes.
package com.intellij.openapi.vfs.newvfs;

import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface BulkFileListener {
  default void before(@NotNull List<? extends VFileEvent> events) {
  }

  default void after(@NotNull List<? extends VFileEvent> events) {
  }

  /** A listener that hears nothing until a method is overridden. */
  class Adapter implements BulkFileListener {
  }
}
