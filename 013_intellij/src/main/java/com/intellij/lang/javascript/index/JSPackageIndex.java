package com.intellij.lang.javascript.index;

import com.intellij.util.indexing.ID;

/** The index of the packages that the files of the project declare, by qualified package name. */
public final class JSPackageIndex {
  public static final ID<String, Void> INDEX_ID = ID.create("js.package.index");

  private JSPackageIndex() {
  }
}
