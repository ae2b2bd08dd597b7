// Stand-in for the host: holds the credentials of one remote connection under their key.
package com.intellij.remote;

import com.intellij.openapi.util.Key;
import com.intellij.remote.ext.CredentialsCase;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class RemoteConnectionCredentialsWrapper {
  private final Map<Key<?>, Object> myCredentials = new HashMap<>();

  /** One connection at a time: its credentials replace what was held. */
  public <C> void setCredentials(Key<C> key, C credentials) {
    myCredentials.clear();
    myCredentials.put(key, credentials);
  }

  @SuppressWarnings("unchecked")
  public <C> C getCredentials(Key<C> key) {
    return (C)myCredentials.get(key);
  }

  private static final CredentialsType<Object> NO_CONNECTION = new CredentialsType<>() { };

  /** The type whose key the held credentials are stored under; no connection when none are held. */
  public @NotNull CredentialsType<?> getRemoteConnectionType() {
    for (Key<?> key : myCredentials.keySet()) {
      CredentialsType<?> type = CredentialsType.findByKey(key);
      if (type != null) return type;
    }
    return NO_CONNECTION;
  }

  public void switchType(CredentialsCase @NotNull ... cases) {
  }

  public @NotNull String getId() {
    return "";
  }

  public void save(@NotNull Element rootElement) {
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof RemoteConnectionCredentialsWrapper other && myCredentials.equals(other.myCredentials);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myCredentials);
  }
}
