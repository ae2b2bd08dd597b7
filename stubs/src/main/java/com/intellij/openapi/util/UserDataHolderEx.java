// Stand-in for the host: a user data holder that also offers atomic updates of its values.
package com.intellij.openapi.util;

public interface UserDataHolderEx extends UserDataHolder {
  /** Stores the value unless the key holds one already; answers the value the key holds after the call. */
  default <T> @org.jetbrains.annotations.NotNull T putUserDataIfAbsent(@org.jetbrains.annotations.NotNull Key<T> key,
                                                                       @org.jetbrains.annotations.NotNull T value) {
    synchronized (this) {
      T old = getUserData(key);
      if (old != null) return old;
      putUserData(key, value);
      return value;
    }
  }
}
