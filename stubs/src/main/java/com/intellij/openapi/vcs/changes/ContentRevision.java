// Stand-in for the host: one revision of a changed file.
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.vcs.FilePath;

public interface ContentRevision {
  FilePath getFile();
}
