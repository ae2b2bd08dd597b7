// Stand-in for the host: the name of a file-based index.
package com.intellij.util.indexing;

public final class ID<K, V> {
  private final String myName;

  private ID(String name) {
    myName = name;
  }

  public static <K, V> @org.jetbrains.annotations.NotNull ID<K, V> create(@org.jetbrains.annotations.NotNull String name) {
    return new ID<>(name);
  }

  @Override
  public String toString() {
    return myName;
  }
}
