// Stand-in for the host: a database model (the objects of one data source).
package com.intellij.database.model.basic;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.dekaf.Rdbms;

public interface BasicModel {
  @NotNull
  Rdbms getRdbms();

  @NotNull
  BasicRoot getRoot();

  /** Every element of the model, parents before children (the root included when asked). */
  @NotNull
  default Iterable<? extends BasicElement> traverser(boolean includeRoot) {
    java.util.List<BasicElement> all = new java.util.ArrayList<>();
    java.util.ArrayDeque<BasicElement> queue = new java.util.ArrayDeque<>();
    queue.add(getRoot());
    while (!queue.isEmpty()) {
      BasicElement e = queue.poll();
      if (includeRoot || e != getRoot()) all.add(e);
      queue.addAll(e.getChildren());
    }
    return all;
  }
}
