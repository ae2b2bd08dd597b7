package com.intellij.zkm.bytecode;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Something with a name, such as a method signature.
 */
interface Named {
  @NotNull String getName();

  /**
   * The names in iteration order, one per element, so equal names repeat.
   */
  static @NotNull List<String> namesOf(@NotNull Collection<? extends Named> elements) {
    return elements.stream().map(Named::getName).collect(Collectors.toList());
  }
}
