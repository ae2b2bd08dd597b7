// Stand-in for the host: a layout element copying one file.
package com.intellij.packaging.impl.elements;

import com.intellij.packaging.elements.PackagingElement;

public class FileCopyPackagingElement implements PackagingElement<Object> {
  private final String myFilePath;

  public FileCopyPackagingElement(String filePath) {
    myFilePath = filePath;
  }
}
