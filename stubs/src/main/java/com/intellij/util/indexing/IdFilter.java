// Stand-in for the host: a filter of file ids for index lookups.
package com.intellij.util.indexing;

public abstract class IdFilter {
  public abstract boolean containsFileId(int id);
}
