// Stand-in for the host: a Java primitive type.
package com.intellij.psi;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;

public class PsiPrimitiveType extends PsiType {
  private static final Map<String, String> BOXES = Map.of(
    "java.lang.Boolean", "boolean", "java.lang.Byte", "byte", "java.lang.Character", "char", "java.lang.Short", "short",
    "java.lang.Integer", "int", "java.lang.Long", "long", "java.lang.Float", "float", "java.lang.Double", "double");

  private final String myName;

  PsiPrimitiveType(@NotNull String name) {
    myName = name;
  }

  public @NotNull String getName() {
    return myName;
  }

  @Override
  public @NotNull String getPresentableText() {
    return myName;
  }

  /** The primitive type a boxed type (java.lang.Integer, ...) stands for, or null. */
  public static @Nullable PsiPrimitiveType getUnboxedType(@Nullable PsiType type) {
    // The host's version also returns null below Java 5 language level and carries the type's
    // annotations onto the result; this stub does neither.
    if (!(type instanceof PsiClassType)) return null;
    PsiClass psiClass = ((PsiClassType)type).resolve();
    String qualifiedName = psiClass == null ? null : psiClass.getQualifiedName();
    String name = qualifiedName == null ? null : BOXES.get(qualifiedName);
    if (name == null) return null;
    for (PsiPrimitiveType primitive : new PsiPrimitiveType[]{BOOLEAN, BYTE, CHAR, SHORT, INT, LONG, FLOAT, DOUBLE}) {
      if (primitive.myName.equals(name)) return primitive;
    }
    return null;
  }
}
