// Stand-in for the host: a file was deleted.
package com.intellij.openapi.vfs.newvfs.events;

public abstract class VFileDeleteEvent extends VFileEvent {
}
