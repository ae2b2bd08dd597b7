// Stand-in for the host: a file's content changed.
package com.intellij.openapi.vfs.newvfs.events;

public abstract class VFileContentChangeEvent extends VFileEvent {
}
