// Stand-in for the host: a file was created.
package com.intellij.openapi.vfs.newvfs.events;

public abstract class VFileCreateEvent extends VFileEvent {
}
