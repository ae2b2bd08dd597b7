// Stand-in for the host: an extension point whose extensions are keyed by language (from the descriptor's language attribute, or added explicitly).
package com.intellij.lang;

import com.intellij.ide.plugins.PluginDescriptorRegistry;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LanguageExtension<T> {
  private final String myName;
  private final Map<Language, T> myExplicit = new ConcurrentHashMap<>();

  public LanguageExtension(@NotNull String epName) {
    myName = epName;
  }

  /** The point itself: its extensions, each keyed by a language. */
  public @NotNull com.intellij.openapi.extensions.ExtensionPoint<com.intellij.util.KeyedLazyInstance<T>> getPoint() {
    return com.intellij.openapi.extensions.ExtensionPointName.<com.intellij.util.KeyedLazyInstance<T>>create(myName).getPoint();
  }

  /** True when some language has an extension. */
  public boolean hasAnyExtensions() {
    return !myExplicit.isEmpty() || !PluginDescriptorRegistry.getInstance().getExtensions(myName).isEmpty();
  }

  public void addExplicitExtension(@NotNull Language language, @NotNull T extension) {
    myExplicit.put(language, extension);
  }

  @SuppressWarnings("unchecked")
  public @Nullable T forLanguage(@NotNull Language language) {
    for (Language l = language; l != null; l = l.getBaseLanguage()) {
      T explicit = myExplicit.get(l);
      if (explicit != null) return explicit;
      PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
      for (PluginDescriptorRegistry.Registration registration : registry.getExtensions(myName)) {
        if (l.getID().equals(registration.attributes.get("language"))) return (T)registry.getInstance(registration);
      }
    }
    return null;
  }

  /** Every extension for the language and its base languages. */
  @SuppressWarnings("unchecked")
  public @NotNull java.util.List<T> allForLanguage(@NotNull Language language) {
    java.util.List<T> result = new java.util.ArrayList<>();
    for (Language l = language; l != null; l = l.getBaseLanguage()) {
      T explicit = myExplicit.get(l);
      if (explicit != null) result.add(explicit);
      PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
      for (PluginDescriptorRegistry.Registration registration : registry.getExtensions(myName)) {
        if (l.getID().equals(registration.attributes.get("language"))) result.add((T)registry.getInstance(registration));
      }
    }
    return result;
  }
}
