// Stand-in for the host: a model object with a position among its siblings (columns, arguments).
package com.intellij.database.model.basic;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface BasicArrangedElement extends BasicElement {
  int getPosition();
}
