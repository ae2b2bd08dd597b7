package com.intellij.javascript.nodejs.library.nodeModules.workspaceModel

import com.intellij.platform.workspace.storage.WorkspaceEntity

/** The workspace model's entity of an excluded node_modules folder; its changes reset the import graphs. */
interface NodeModulesDirectoryExcludeEntity : WorkspaceEntity
