// Stand-in for the host: a list of changes.
package com.intellij.openapi.vcs.changes;

public interface ChangeList {
}
