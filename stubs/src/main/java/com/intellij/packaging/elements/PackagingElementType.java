// Stand-in for the host: a kind of artifact layout element.
package com.intellij.packaging.elements;

public abstract class PackagingElementType<E extends PackagingElement<?>> {
}
