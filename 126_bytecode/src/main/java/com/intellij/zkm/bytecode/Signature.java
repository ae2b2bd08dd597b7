/*
 * Describes one method as the change log or a class file gives it, compared by value over all four
 * fields so that signatures work as set members.
 */
package com.intellij.zkm.bytecode;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * A method of a class: its modifiers (java.lang.reflect.Modifier bits), return type, name and
 * parameter types.
 */
class Signature implements Named {
  private final int myModifiers;
  private final Type myReturnType;
  private final String myName;
  private final List<Type> myParameterTypes;

  Signature(int modifiers, @NotNull Type returnType, @NotNull String name, @NotNull List<Type> parameterTypes) {
    myModifiers = modifiers;
    myReturnType = returnType;
    myName = name;
    // List.copyOf makes an unmodifiable copy, so later changes to the caller's list never reach
    // this signature and the getter can return it as is.
    myParameterTypes = List.copyOf(parameterTypes);
  }

  int getModifiers() {
    return myModifiers;
  }

  @NotNull Type getReturnType() {
    return myReturnType;
  }

  @Override
  public @NotNull String getName() {
    return myName;
  }

  @NotNull List<Type> getParameterTypes() {
    return myParameterTypes;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Signature)) {
      return false;
    }
    Signature other = (Signature)o;
    // Modifiers count here, unlike in Invocation.conforms, so two signatures that differ only in
    // static are unequal.
    return myModifiers == other.myModifiers
        && myReturnType.equals(other.myReturnType)
        && myName.equals(other.myName)
        && myParameterTypes.equals(other.myParameterTypes);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myModifiers, myReturnType, myName, myParameterTypes);
  }
}
