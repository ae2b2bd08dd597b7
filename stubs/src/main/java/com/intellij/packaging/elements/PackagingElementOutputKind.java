// Stand-in for the host: what a layout element puts into the artifact.
package com.intellij.packaging.elements;

public class PackagingElementOutputKind {
  public static final PackagingElementOutputKind OTHER = new PackagingElementOutputKind(false);
  private final boolean myContainsJarFiles;

  private PackagingElementOutputKind(boolean containsJarFiles) {
    myContainsJarFiles = containsJarFiles;
  }

  public boolean containsJarFiles() {
    return myContainsJarFiles;
  }
}
