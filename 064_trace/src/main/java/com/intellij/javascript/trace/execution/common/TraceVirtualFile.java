package com.intellij.javascript.trace.execution.common;

import com.intellij.openapi.vfs.VirtualFile;

/**
 * A source file as the trace recorded it, opened in an editor tab of the trace (the original file
 * or one mapped from it by a source map).
 */
public abstract class TraceVirtualFile extends VirtualFile {
}
