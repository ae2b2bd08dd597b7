// Stand-in for the host: a project's or the application's stored key/value properties (kept in memory).
package com.intellij.ide.util;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class PropertiesComponent {
  private static final Map<Project, PropertiesComponent> ourInstances = new WeakHashMap<>();
  private final Map<String, String> myValues = new ConcurrentHashMap<>();

  public static synchronized @NotNull PropertiesComponent getInstance(@NotNull Project project) {
    return ourInstances.computeIfAbsent(project, p -> new PropertiesComponent());
  }

  public boolean getBoolean(@NotNull String name, boolean defaultValue) {
    String value = myValues.get(name);
    return value == null ? defaultValue : Boolean.parseBoolean(value);
  }

  public void setValue(@NotNull String name, boolean value) {
    myValues.put(name, Boolean.toString(value));
  }

  private static final PropertiesComponent ourApplicationInstance = new PropertiesComponent();

  /** The application's properties. */
  public static @NotNull PropertiesComponent getInstance() {
    return ourApplicationInstance;
  }

  public @org.jetbrains.annotations.Nullable String getValue(@NotNull String name) {
    return myValues.get(name);
  }

  /** The stored value, or the default when none is stored. */
  public @NotNull String getValue(@NotNull String name, @NotNull String defaultValue) {
    String value = myValues.get(name);
    return value != null ? value : defaultValue;
  }

  /** A null value removes the property. */
  public void setValue(@NotNull String name, @org.jetbrains.annotations.Nullable String value) {
    if (value == null) myValues.remove(name);
    else myValues.put(name, value);
  }

  /** A value equal to the default removes the property. */
  public void setValue(@NotNull String name, @org.jetbrains.annotations.Nullable String value, @org.jetbrains.annotations.Nullable String defaultValue) {
    setValue(name, java.util.Objects.equals(value, defaultValue) ? null : value);
  }

  public boolean getBoolean(@NotNull String name) {
    return getBoolean(name, false);
  }

  public void unsetValue(@NotNull String name) {
    myValues.remove(name);
  }

  /** A value equal to the default removes the property. */
  public void setValue(@NotNull String name, boolean value, boolean defaultValue) {
    if (value == defaultValue) myValues.remove(name);
    else setValue(name, value);
  }

  public boolean isValueSet(@NotNull String name) {
    return myValues.containsKey(name);
  }
}
