// Stand-in for the host: an annotation of the unified syntax tree.
package org.jetbrains.uast;

import org.jetbrains.annotations.Nullable;

public interface UAnnotation extends UElement {
  @Nullable String getQualifiedName();
}
