package com.intellij.zkm.bytecode;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * A method call found in bytecode: the owner class, the called name and its descriptor types.
 */
class Invocation {
  private final Type myOwner;
  private final String myName;
  private final Type myReturnType;
  private final List<Type> myParameterTypes;

  Invocation(@NotNull Type owner, @NotNull String name, @NotNull Type returnType, @NotNull List<Type> parameterTypes) {
    myOwner = owner;
    myName = name;
    myReturnType = returnType;
    myParameterTypes = List.copyOf(parameterTypes);
  }

  /**
   * True when this call could reach a method with the signature: same name, return and parameter
   * types. The owner is not compared, since a signature does not name its class.
   */
  boolean conforms(@NotNull Signature signature) {
    return myName.equals(signature.getName())
        && myReturnType.equals(signature.getReturnType())
        && myParameterTypes.equals(signature.getParameterTypes());
  }

  /**
   * True when this call could reach a method of that name.
   */
  boolean conforms(@NotNull String methodName) {
    return myName.equals(methodName);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Invocation)) {
      return false;
    }
    Invocation other = (Invocation)o;
    return myOwner.equals(other.myOwner)
        && myName.equals(other.myName)
        && myReturnType.equals(other.myReturnType)
        && myParameterTypes.equals(other.myParameterTypes);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myOwner, myName, myReturnType, myParameterTypes);
  }
}
