package com.intellij.javascript.nodejs.library.nodeModules.workspaceModel

import com.intellij.platform.workspace.storage.WorkspaceEntity

/** The workspace model's entity of a node_modules folder served as a library; its changes reset the import graphs. */
interface NodeModulesDirectoryLibraryEntity : WorkspaceEntity
