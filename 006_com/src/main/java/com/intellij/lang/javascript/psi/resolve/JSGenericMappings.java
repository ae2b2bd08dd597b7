/*
 * Holds two multimaps from generic type ids to types, a direct mapping and a deep mapping; both
 * are stored as given, without copying.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor.JSTypeGenericId;
import com.intellij.util.containers.MultiMap;

import org.jetbrains.annotations.NotNull;

public final class JSGenericMappings {
  private final @NotNull MultiMap<JSTypeGenericId, JSType> myMapping;
  private final @NotNull MultiMap<JSTypeGenericId, JSType> myDeepMapping;

  public JSGenericMappings() {
    this(MultiMap.createSmart(), MultiMap.createSmart());
  }

  /**
   * The given map is kept by reference, and the deep mapping starts empty.
   */
  public JSGenericMappings(@NotNull MultiMap<JSTypeGenericId, JSType> mappings) {
    this(mappings, MultiMap.createSmart());
  }

  private JSGenericMappings(@NotNull MultiMap<JSTypeGenericId, JSType> mapping,
                            @NotNull MultiMap<JSTypeGenericId, JSType> deepMapping) {
    myMapping = mapping;
    myDeepMapping = deepMapping;
  }

  /**
   * The new instance shares the same deep mapping object, so entries added to it are seen by both
   * instances.
   */
  public @NotNull JSGenericMappings copyWithMapping(@NotNull MultiMap<JSTypeGenericId, JSType> mapping) {
    return new JSGenericMappings(mapping, getDeepMapping());
  }

  public @NotNull MultiMap<JSTypeGenericId, JSType> getMapping() {
    return myMapping;
  }

  public @NotNull MultiMap<JSTypeGenericId, JSType> getDeepMapping() {
    return myDeepMapping;
  }
}
