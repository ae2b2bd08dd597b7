// Stand-in for the host: where in a file a searched word may occur.
package com.intellij.model.search;

public enum SearchContext {
  IN_CODE;

  public static SearchContext inCode() {
    return IN_CODE;
  }
}
