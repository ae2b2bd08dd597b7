package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Maps generic parameters to the types given for them.
 */
public class JSTypeSubstitutor {
  /** The substitutor that maps nothing; it cannot be changed. */
  public static final JSTypeSubstitutor EMPTY = new JSTypeSubstitutor(Collections.emptyMap(), false);

  private final Map<JSTypeGenericId, JSType> myMap;

  public JSTypeSubstitutor() {
    myMap = new LinkedHashMap<>();
  }

  /** A changeable copy of {@code other}. */
  public JSTypeSubstitutor(@NotNull JSTypeSubstitutor other) {
    myMap = new LinkedHashMap<>(other.myMap);
  }

  private JSTypeSubstitutor(@NotNull Map<JSTypeGenericId, JSType> map, boolean copy) {
    myMap = copy ? new LinkedHashMap<>(map) : map;
  }

  /** Substitutor holding {@code first}'s entries, then {@code second}'s (which win on equal ids). */
  @NotNull
  public static JSTypeSubstitutor combine(@NotNull JSTypeSubstitutor first, @NotNull JSTypeSubstitutor second) {
    return first.combine(second);
  }

  /**
   * Substitutor holding {@code first}'s entries, then {@code second}'s entries each rewritten by
   * {@code apply} with {@code first}.
   */
  @NotNull
  public static JSTypeSubstitutor combineWithApplying(@NotNull JSTypeSubstitutor first,
                                                      @NotNull JSTypeSubstitutor second,
                                                      @NotNull BiFunction<? super JSType, ? super JSTypeSubstitutor, ? extends JSType> apply) {
    JSTypeSubstitutor result = new JSTypeSubstitutor(first);
    for (Map.Entry<JSTypeGenericId, JSType> entry : second.myMap.entrySet()) {
      result.myMap.put(entry.getKey(), apply.apply(entry.getValue(), first));
    }
    return result;
  }

  /** This substitutor's entries, then {@code other}'s (which win on equal ids). */
  @NotNull
  public JSTypeSubstitutor combine(@NotNull JSTypeSubstitutor other) {
    if (other.isEmpty()) return this;
    if (isEmpty()) return other;
    JSTypeSubstitutor result = new JSTypeSubstitutor(this);
    result.myMap.putAll(other.myMap);
    return result;
  }

  public void put(@NotNull JSTypeGenericId id, @Nullable JSType type) {
    myMap.put(id, type);
  }

  public void put(@NotNull String name, @Nullable JSType type) {
    put(new StringGenericId(name), type);
  }

  public void putIfAbsent(@NotNull String name, @Nullable JSType type) {
    myMap.putIfAbsent(new StringGenericId(name), type);
  }

  /** Binds a generic parameter of a JS (doc comment) generic type by its name. */
  public void putForJSGenerics(@NotNull String name, @Nullable JSType type) {
    put(name, type);
  }

  public void putAll(@Nullable JSTypeSubstitutor other) {
    if (other != null) myMap.putAll(other.myMap);
  }

  @Nullable
  public JSType get(@NotNull JSTypeGenericId id) {
    return myMap.get(id);
  }

  public boolean containsId(@NotNull JSTypeGenericId id) {
    return myMap.containsKey(id);
  }

  public boolean containsKey(@NotNull String name) {
    return containsId(new StringGenericId(name));
  }

  @NotNull
  public Set<JSTypeGenericId> keys() {
    return myMap.keySet();
  }

  @NotNull
  public Collection<JSType> types() {
    return myMap.values();
  }

  public boolean isEmpty() {
    return myMap.isEmpty();
  }

  /** The same substitutor when no value changes (by identity), else a copy with the new values. */
  @NotNull
  public JSTypeSubstitutor transformValues(@NotNull Function<? super JSType, ? extends JSType> transform) {
    Map<JSTypeGenericId, JSType> result = new LinkedHashMap<>();
    boolean changed = false;
    for (Map.Entry<JSTypeGenericId, JSType> entry : myMap.entrySet()) {
      JSType value = entry.getValue();
      JSType newValue = value == null ? null : transform.apply(value);
      changed |= newValue != value;
      result.put(entry.getKey(), newValue);
    }
    return changed ? new JSTypeSubstitutor(result, false) : this;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof JSTypeSubstitutor && myMap.equals(((JSTypeSubstitutor)o).myMap);
  }

  @Override
  public int hashCode() {
    return myMap.hashCode();
  }

  @Override
  public String toString() {
    return myMap.toString();
  }

  /**
   * Identifies one generic parameter.
   */
  public interface JSTypeGenericId {
    @NotNull
    String getName();
  }

  /** A generic parameter known by its name alone. */
  public static final class StringGenericId implements JSTypeGenericId {
    private final String myName;

    public StringGenericId(@NotNull String name) {
      myName = name;
    }

    @NotNull
    @Override
    public String getName() {
      return myName;
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof StringGenericId && myName.equals(((StringGenericId)o).myName);
    }

    @Override
    public int hashCode() {
      return myName.hashCode();
    }

    @Override
    public String toString() {
      return myName;
    }
  }
}
