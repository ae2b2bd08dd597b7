// Stand-in for the host: the indent and alignment a new child of a block gets.
package com.intellij.formatting;

import org.jetbrains.annotations.Nullable;

public class ChildAttributes {
  public ChildAttributes(@Nullable Indent childIndent, @Nullable Alignment alignment) {
  }
}
