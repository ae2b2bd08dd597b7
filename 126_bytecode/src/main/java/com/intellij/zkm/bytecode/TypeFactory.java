/*
 * Converts ASM types into source-level Types; an array such as int[][] keeps only its element name
 * "int" plus the array flag.
 */
package com.intellij.zkm.bytecode;

import org.jetbrains.annotations.NotNull;

/**
 * Turns bytecode types into source-level {@link Type}s.
 */
class TypeFactory {
  @NotNull Type create(@NotNull org.jetbrains.org.objectweb.asm.Type type) {
    boolean array = type.getSort() == org.jetbrains.org.objectweb.asm.Type.ARRAY;
    return new Type((array ? type.getElementType() : type).getClassName(), array);
  }
}
