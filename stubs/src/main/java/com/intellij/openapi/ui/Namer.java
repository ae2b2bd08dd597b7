// Stand-in for the host: names the items of a list editor.
package com.intellij.openapi.ui;

public interface Namer<T> {
  String getName(T item);

  boolean canRename(T item);

  void setName(T item, String name);
}
