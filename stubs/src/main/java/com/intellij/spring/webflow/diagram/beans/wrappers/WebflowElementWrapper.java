// Stand-in for the host: the Spring Web Flow plug-in's diagram element (a flow file, a module or a flow DOM element).
package com.intellij.spring.webflow.diagram.beans.wrappers;

import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.spring.webflow.model.WebflowModel;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public abstract class WebflowElementWrapper<T> implements UserDataHolder {
  private final T myElement;
  private final Map<Key<?>, Object> myUserData = new ConcurrentHashMap<>();

  protected WebflowElementWrapper(@NotNull T element) {
    myElement = element;
  }

  public @NotNull T getElement() {
    return myElement;
  }

  public abstract @NotNull String getName();

  public boolean isValid() {
    return true;
  }

  public abstract @NotNull List<WebflowModel> getFlowModels();

  @Override
  @SuppressWarnings("unchecked")
  public <V> @Nullable V getUserData(@NotNull Key<V> key) {
    return (V)myUserData.get(key);
  }

  @Override
  public <V> void putUserData(@NotNull Key<V> key, @Nullable V value) {
    if (value == null) myUserData.remove(key); else myUserData.put(key, value);
  }

  @Override
  public boolean equals(Object o) {
    return o != null && o.getClass() == getClass() && Objects.equals(myElement, ((WebflowElementWrapper<?>)o).myElement);
  }

  @Override
  public int hashCode() {
    return myElement.hashCode();
  }
}
