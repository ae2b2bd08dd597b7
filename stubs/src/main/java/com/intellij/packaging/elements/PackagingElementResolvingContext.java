// Stand-in for the host: resolves what packaging elements refer to.
package com.intellij.packaging.elements;

public interface PackagingElementResolvingContext {
}
