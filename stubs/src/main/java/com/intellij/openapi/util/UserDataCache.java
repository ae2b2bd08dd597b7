// Stand-in for the host: a value computed once per owner and kept in the owner's user data.
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;

public abstract class UserDataCache<T, Owner extends UserDataHolder, Param> {
  private final Key<T> myKey;

  public UserDataCache(@NotNull String keyName) {
    myKey = Key.create(keyName);
  }

  /** The owner's kept value, computed and kept first when it has none. */
  public T get(@NotNull Owner owner, Param param) {
    T value = owner.getUserData(myKey);
    if (value == null) {
      value = compute(owner, param);
      owner.putUserData(myKey, value);
    }
    return value;
  }

  protected abstract T compute(@NotNull Owner owner, Param param);
}
