// Stand-in for the host: a console link that opens a place in a file.
package com.intellij.execution.filters;

import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import org.jetbrains.annotations.Nullable;

public interface FileHyperlinkInfo extends HyperlinkInfo {
  @Nullable OpenFileDescriptor getDescriptor();
}
