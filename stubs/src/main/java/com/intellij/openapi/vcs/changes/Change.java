// Stand-in for the host: a change of one file in version control.
package com.intellij.openapi.vcs.changes;

public interface Change {
  ContentRevision getBeforeRevision();

  ContentRevision getAfterRevision();
}
