// Stand-in for the host: the path of a model element from its root.
package com.intellij.database.util;

import com.intellij.database.model.ObjectKind;
import com.intellij.database.model.basic.BasicElement;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BasicPaths {
  private final List<String> myNames;

  private BasicPaths(List<String> names) {
    myNames = names;
  }

  @NotNull
  public static BasicPaths of(@NotNull BasicElement element) {
    List<String> names = new ArrayList<>();
    for (BasicElement e = element; e != null && e.getKind() != ObjectKind.ROOT; e = e.getParent()) names.add(e.getName());
    Collections.reverse(names);
    return new BasicPaths(names);
  }

  /** The names from the outermost ancestor down to the element, dot-joined. */
  @NotNull
  public String getDisplayName() {
    return String.join(".", myNames);
  }
}
