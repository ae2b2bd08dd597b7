// Stand-in for the host: something that owns services (the application or a project).
package com.intellij.openapi.components;

import com.intellij.openapi.Disposable;
import org.jetbrains.annotations.NotNull;

public interface ComponentManager extends Disposable, com.intellij.openapi.util.UserDataHolder {
  <T> T getService(@NotNull Class<T> serviceClass);

  default <T> T getComponent(@NotNull Class<T> componentClass) {
    return getService(componentClass);
  }

  default boolean isDisposed() {
    return false;
  }

  @Override
  default void dispose() {
  }

  default @NotNull com.intellij.util.messages.MessageBus getMessageBus() {
    return com.intellij.util.messages.MessageBus.forOwner(this, "applicationListeners");
  }

  /** True once this component manager is disposed. */
  default @NotNull com.intellij.openapi.util.Condition<?> getDisposed() {
    return o -> isDisposed();
  }
}
