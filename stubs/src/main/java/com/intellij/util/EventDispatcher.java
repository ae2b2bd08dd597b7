// Stand-in for the host: hands each call on its multicaster to every added listener.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

import java.lang.reflect.Proxy;
import java.util.EventListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EventDispatcher<T extends EventListener> {
  private final List<T> myListeners = new CopyOnWriteArrayList<>();
  private final T myMulticaster;

  private EventDispatcher(@NotNull Class<T> listenerClass) {
    myMulticaster = listenerClass.cast(Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class<?>[]{listenerClass}, (proxy, method, args) -> {
      if (method.getDeclaringClass() == Object.class) {
        switch (method.getName()) {
          case "equals": return proxy == args[0];
          case "hashCode": return System.identityHashCode(proxy);
          default: return "multicaster of " + listenerClass.getName();
        }
      }
      for (T listener : myListeners) {
        // A listener that throws stops the loop here, so later listeners miss the call; the
        // platform still calls the rest.
        method.invoke(listener, args);
      }
      return null;
    }));
  }

  public static @NotNull <T extends EventListener> EventDispatcher<T> create(@NotNull Class<T> listenerClass) {
    return new EventDispatcher<>(listenerClass);
  }

  public void addListener(@NotNull T listener) {
    myListeners.add(listener);
  }

  public @NotNull T getMulticaster() {
    return myMulticaster;
  }
}
