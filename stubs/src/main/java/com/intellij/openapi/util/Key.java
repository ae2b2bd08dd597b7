// Stand-in for the host: a typed key for user data.
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;

/**
 * No equals override, so two keys with the same name are still different keys.
 */
public class Key<T> {
  private final String myName;

  public Key(@NotNull String name) {
    myName = name;
  }

  public static <T> Key<T> create(@NotNull String name) {
    return new Key<>(name);
  }

  @Override
  public String toString() {
    return myName;
  }

  public T get(@org.jetbrains.annotations.Nullable UserDataHolder holder) {
    return holder == null ? null : holder.getUserData(this);
  }

  public void set(@org.jetbrains.annotations.Nullable UserDataHolder holder, @org.jetbrains.annotations.Nullable T value) {
    if (holder != null) holder.putUserData(this, value);
  }
}
