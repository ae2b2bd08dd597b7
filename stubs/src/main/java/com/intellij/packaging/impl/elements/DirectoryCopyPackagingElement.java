// Stand-in for the host: a layout element copying a directory's content.
package com.intellij.packaging.impl.elements;

import com.intellij.packaging.elements.PackagingElement;

public class DirectoryCopyPackagingElement implements PackagingElement<Object> {
}
