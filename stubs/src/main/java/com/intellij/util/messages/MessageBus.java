// Stand-in for the host: the message bus of the application or a project. Publishing reaches the handlers subscribed
// through connections and the listeners the plug-in descriptor registers for the topic.
package com.intellij.util.messages;

import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.openapi.Disposable;
import org.jetbrains.annotations.NotNull;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageBus {
  private static final Map<Object, MessageBus> ourBuses = new ConcurrentHashMap<>();
  private final List<Object[]> mySubscriptions = new CopyOnWriteArrayList<>();
  private final Map<Topic<?>, Object> myPublishers = new ConcurrentHashMap<>();
  private final String myListenersSection;

  private MessageBus(@NotNull String listenersSection) {
    myListenersSection = listenersSection;
  }

  /** The bus of an owner (the application or a project); listeners of the descriptor section given join it. */
  public static @NotNull MessageBus forOwner(@NotNull Object owner, @NotNull String listenersSection) {
    return ourBuses.computeIfAbsent(owner, o -> new MessageBus(listenersSection));
  }

  public @NotNull MessageBusConnection connect() {
    return new MessageBusConnection() {
      private final List<Object[]> myOwn = new ArrayList<>();

      @Override
      public <L> void subscribe(@NotNull Topic<L> topic, @NotNull L handler) {
        Object[] subscription = {topic, handler};
        myOwn.add(subscription);
        mySubscriptions.add(subscription);
      }

      @Override
      public void disconnect() {
        mySubscriptions.removeAll(myOwn);
        myOwn.clear();
      }
    };
  }

  public @NotNull MessageBusConnection connect(@NotNull Disposable parentDisposable) {
    MessageBusConnection connection = connect();
    com.intellij.openapi.util.Disposer.register(parentDisposable, connection);
    return connection;
  }

  @SuppressWarnings("unchecked")
  public @NotNull <L> L syncPublisher(@NotNull Topic<L> topic) {
    return (L)myPublishers.computeIfAbsent(topic, t -> Proxy.newProxyInstance(
      topic.getListenerClass().getClassLoader(), new Class<?>[]{topic.getListenerClass()}, (proxy, method, args) -> {
        if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
        for (Object handler : handlers(topic)) {
          try {
            method.invoke(handler, args);
          }
          catch (InvocationTargetException e) {
            throw e.getCause();
          }
        }
        return null;
      }));
  }

  private List<Object> handlers(Topic<?> topic) {
    List<Object> result = new ArrayList<>();
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    for (PluginDescriptorRegistry.Registration registration : registry.getRegistrations()) {
      if (registration.kind.equals(myListenersSection) && topic.getListenerClass().getName().equals(registration.name)) {
        result.add(registry.getInstance(registration));
      }
    }
    for (Object[] subscription : mySubscriptions) {
      if (subscription[0] == topic) result.add(subscription[1]);
    }
    return result;
  }
}
