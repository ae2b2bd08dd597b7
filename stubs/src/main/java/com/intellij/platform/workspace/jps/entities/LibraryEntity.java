// Stand-in for the host: the workspace model's entity of a library.
package com.intellij.platform.workspace.jps.entities;

import com.intellij.platform.workspace.storage.WorkspaceEntity;

public interface LibraryEntity extends WorkspaceEntity {
}
