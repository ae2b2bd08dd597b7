// Stand-in for the host: a Java type.
package com.intellij.psi;

public abstract class PsiType {
  public static final PsiType[] EMPTY_ARRAY = new PsiType[0];

  public static final PsiPrimitiveType BOOLEAN = new PsiPrimitiveType("boolean");

  public static final PsiPrimitiveType BYTE = new PsiPrimitiveType("byte");

  public static final PsiPrimitiveType CHAR = new PsiPrimitiveType("char");

  public static final PsiPrimitiveType SHORT = new PsiPrimitiveType("short");

  public static final PsiPrimitiveType INT = new PsiPrimitiveType("int");

  public static final PsiPrimitiveType LONG = new PsiPrimitiveType("long");

  public static final PsiPrimitiveType FLOAT = new PsiPrimitiveType("float");

  public static final PsiPrimitiveType DOUBLE = new PsiPrimitiveType("double");

  /** Whether a value of the given type can be assigned to this type (here: the same type). */
  public boolean isAssignableFrom(@org.jetbrains.annotations.NotNull PsiType type) {
    return equals(type);
  }

  public @org.jetbrains.annotations.NotNull String getPresentableText() {
    return "";
  }

  public boolean isValid() {
    return true;
  }
}
