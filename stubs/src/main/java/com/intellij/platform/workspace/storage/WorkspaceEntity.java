// Stand-in for the host: an entity of the workspace model.
package com.intellij.platform.workspace.storage;

public interface WorkspaceEntity {
}
