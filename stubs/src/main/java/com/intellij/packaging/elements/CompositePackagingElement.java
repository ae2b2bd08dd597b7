// Stand-in for the host: a layout element holding others (a directory or an archive).
package com.intellij.packaging.elements;

import java.util.Collection;

public interface CompositePackagingElement<S> extends PackagingElement<S> {
  <T extends PackagingElement<?>> T addOrFindChild(T child);

  void addOrFindChildren(Collection<? extends PackagingElement<?>> children);
}
