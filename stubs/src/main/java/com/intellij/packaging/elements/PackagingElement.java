// Stand-in for the host: an element of an artifact's layout.
package com.intellij.packaging.elements;

public interface PackagingElement<S> {

  default PackagingElementOutputKind getFilesKind(PackagingElementResolvingContext context) {
    return PackagingElementOutputKind.OTHER;
  }
}
