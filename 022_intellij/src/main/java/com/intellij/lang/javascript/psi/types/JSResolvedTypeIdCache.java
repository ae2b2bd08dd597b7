package com.intellij.lang.javascript.psi.types;

import com.intellij.openapi.util.Key;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Values cached beside resolved types, per resolved type id and key; the project service drops it when types change.
 */
public final class JSResolvedTypeIdCache {
  private static final Object NULL = new Object();

  private final Map<JSTypeBaseImpl.JSResolvedTypeIdImpl, Map<Key<?>, Object>> myValues = new ConcurrentHashMap<>();

  private static final Key<com.intellij.lang.javascript.psi.JSRecordType> RECORD_TYPE_KEY = Key.create("js.resolved.type.record");

  /**
   * The record type of the type, built once per resolved type id from the declarations the type resolves to from its source
   * element (a class's members, an interface's type members); a type not from TypeScript resolves to none.
   */
  public @NotNull com.intellij.lang.javascript.psi.JSRecordType buildRecordType(@NotNull com.intellij.lang.javascript.psi.JSType type,
                                                                                 @NotNull com.intellij.psi.PsiElement sourceElement) {
    Supplier<com.intellij.lang.javascript.psi.JSRecordType> builder =
      () -> TypeScriptTypeParser.buildResolvedType(TypeScriptTypeParser.resolveElementsByType(type), type);
    com.intellij.lang.javascript.psi.JSResolvedTypeId id = type.getResolvedTypeId();
    com.intellij.lang.javascript.psi.JSRecordType result =
      id instanceof JSTypeBaseImpl.JSResolvedTypeIdImpl ? getLocalCachedValue((JSTypeBaseImpl.JSResolvedTypeIdImpl)id, RECORD_TYPE_KEY, builder) : null;
    return result != null ? result : builder.get();
  }

  /** The value stored for the id and key; the supplier's value, stored, when there is none yet. */
  @SuppressWarnings("unchecked")
  public <T> @Nullable T getLocalCachedValue(@NotNull JSTypeBaseImpl.JSResolvedTypeIdImpl id,
                                             @NotNull Key<T> key,
                                             @NotNull Supplier<? extends T> supplier) {
    Map<Key<?>, Object> values = myValues.computeIfAbsent(id, __ -> new ConcurrentHashMap<>());
    Object value = values.get(key);
    if (value == null) {
      T computed = supplier.get();
      Object previous = values.putIfAbsent(key, computed == null ? NULL : computed);
      value = previous == null ? (computed == null ? NULL : computed) : previous;
    }
    return value == NULL ? null : (T)value;
  }
}
