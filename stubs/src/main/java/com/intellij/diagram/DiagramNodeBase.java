// Stand-in for the host: the usual base of a diagram node (it keeps user data).
package com.intellij.diagram;

import com.intellij.openapi.util.Key;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.HashMap;
import java.util.Map;

public abstract class DiagramNodeBase<T> implements DiagramNode<T> {
  private final DiagramProvider<T> myProvider;
  private final Map<Key<?>, Object> myUserData = new HashMap<>();

  protected DiagramNodeBase(@NotNull DiagramProvider<T> provider) {
    myProvider = provider;
  }

  @Override
  public @NotNull DiagramProvider<T> getProvider() {
    return myProvider;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <V> @Nullable V getUserData(@NotNull Key<V> key) {
    return (V)myUserData.get(key);
  }

  @Override
  public <V> void putUserData(@NotNull Key<V> key, @Nullable V value) {
    myUserData.put(key, value);
  }
}
