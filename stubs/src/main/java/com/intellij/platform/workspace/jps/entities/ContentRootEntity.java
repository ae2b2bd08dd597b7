// Stand-in for the host: the workspace model's entity of a module's content root.
package com.intellij.platform.workspace.jps.entities;

import com.intellij.platform.workspace.storage.WorkspaceEntity;

public interface ContentRootEntity extends WorkspaceEntity {
}
