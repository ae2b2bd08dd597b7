// Stand-in for the host: the saved properties of a scripting library.
package com.intellij.webcore;

public class ScriptingLibraryProperties {
  private final java.util.List<String> mySourceFilesUrls = new java.util.ArrayList<>();

  /** The URLs of the library's source files; callers add to it. */
  public java.util.Collection<String> getSourceFilesUrls() {
    return mySourceFilesUrls;
  }
}
