// Stand-in for the host: holds the credentials of one remote connection under their key.
package com.intellij.remote;

import com.intellij.openapi.util.Key;
import com.intellij.remote.ext.CredentialsCase;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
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

  /** Hands the held credentials to the first case whose {@code process} takes them. */
  public void switchType(CredentialsCase @NotNull ... cases) {
    for (Object credentials : myCredentials.values()) {
      for (CredentialsCase c : cases) {
        for (Method process : c.getClass().getMethods()) {
          if (!process.getName().equals("process") || process.getParameterCount() != 1
              || !process.getParameterTypes()[0].isInstance(credentials)) continue;
          try {
            process.setAccessible(true);
            process.invoke(c, credentials);
          }
          catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
          }
          catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException r) throw r;
            throw new IllegalStateException(e.getCause());
          }
          return;
        }
      }
    }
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
