// Stand-in for the host: an extension point whose extensions come from the plug-in descriptor.
package com.intellij.openapi.extensions;

import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.ide.plugins.PluginDescriptorRegistry.Registration;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

public final class ExtensionPointName<T> {
  private final String myName;

  public ExtensionPointName(@NotNull String name) {
    myName = name;
  }

  public static @NotNull <T> ExtensionPointName<T> create(@NotNull String name) {
    return new ExtensionPointName<>(name);
  }

  public @NotNull String getName() {
    return myName;
  }

  public @NotNull List<T> getExtensionList() {
    return extensionList(null);
  }

  /** The extensions; those created with a project are the project's own (the default project's when none is given). */
  @SuppressWarnings("unchecked")
  private @NotNull List<T> extensionList(@Nullable com.intellij.openapi.project.Project project) {
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    List<T> result = new ArrayList<>();
    for (Registration registration : registry.getExtensions(myName)) {
      result.add((T)registry.getInstance(registration, project));
    }
    return result;
  }

  public T @NotNull [] getExtensions() {
    return toArray(getExtensionList());
  }

  @SuppressWarnings("unchecked")
  private T @NotNull [] toArray(@NotNull List<T> list) {
    String iface = PluginDescriptorRegistry.getInstance().getExtensionPointInterface(myName);
    if (iface == null) iface = PluginDescriptorRegistry.getInstance().getExtensionPointBean(myName);
    Class<?> type = iface != null ? PluginDescriptorRegistry.loadClass(iface) : Object.class;
    return list.toArray((T[])Array.newInstance(type, 0));
  }

  /** The extensions seen from a project: those of the descriptor, the project-level ones made for that project. */
  public T @NotNull [] getExtensions(@Nullable com.intellij.openapi.project.Project project) {
    return toArray(extensionList(project));
  }

  public @NotNull Stream<T> extensions() {
    return getExtensionList().stream();
  }

  /** The point itself, which takes extensions at run time. */
  public @NotNull ExtensionPoint<T> getPoint() {
    return new ExtensionPoint<>(myName);
  }

  public boolean hasAnyExtensions() {
    return !PluginDescriptorRegistry.getInstance().getExtensions(myName).isEmpty();
  }

  public @Nullable <V extends T> V findExtension(@NotNull Class<V> instanceOf) {
    for (T extension : getExtensionList()) {
      if (instanceOf.isInstance(extension)) return instanceOf.cast(extension);
    }
    return null;
  }

  public @NotNull <V extends T> V findExtensionOrFail(@NotNull Class<V> instanceOf) {
    V extension = findExtension(instanceOf);
    if (extension == null) throw new IllegalArgumentException("Extension " + instanceOf.getName() + " of " + myName + " is not registered");
    return extension;
  }

  public void forEachExtensionSafe(@NotNull Consumer<? super T> consumer) {
    for (T extension : getExtensionList()) {
      try {
        consumer.accept(extension);
      }
      catch (RuntimeException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public String toString() {
    return myName;
  }

  /** Runs the listener when the point's extensions change, until the disposable is disposed; the descriptor never changes here. */
  public void addChangeListener(@NotNull Runnable listener, @Nullable com.intellij.openapi.Disposable parentDisposable) {
  }
}
