// Stand-in for the host: a kind of remote connection (SSH, Docker, ...) and the key of its credentials.
package com.intellij.remote;

import com.intellij.openapi.util.Key;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class CredentialsType<T> {
  private static final Map<Key<?>, CredentialsType<?>> ourTypesByKey = new ConcurrentHashMap<>();

  private final Key<T> myCredentialsKey = Key.create(getClass().getName());

  protected CredentialsType() {
    ourTypesByKey.put(myCredentialsKey, this);
  }

  /** The key that a connection's credentials of this type are stored under. */
  public Key<T> getCredentialsKey() {
    return myCredentialsKey;
  }

  /** The type whose credentials are stored under the key, or null. */
  static CredentialsType<?> findByKey(Key<?> key) {
    return ourTypesByKey.get(key);
  }
}
