package com.intellij.javascript.trace.execution.fileDependency;

import com.intellij.openapi.vfs.VirtualFile;

/**
 * The file dependency diagram of a trace, opened in an editor tab.
 */
public abstract class FileDependencyVirtualFile extends VirtualFile {
}
