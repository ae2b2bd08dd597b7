package com.intellij.zkm.bytecode;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Base of the class-file readers: builds signatures and invocations from bytecode names and
 * descriptors.
 */
abstract class BytecodeReader {
  private final TypeFactory myTypes;

  BytecodeReader(@NotNull TypeFactory types) {
    myTypes = types;
  }

  /**
   * Keeps only the access bits that are method modifiers in source (so synthetic, bridge and
   * varargs flags are dropped).
   */
  @NotNull Signature createSignature(int access, @NotNull String name, @NotNull String desc) {
    return new Signature(access & Modifier.methodModifiers(), returnType(desc), name, parameterTypes(desc));
  }

  /**
   * @param owner the internal name of the called method's class, as in an invoke instruction
   */
  @NotNull Invocation createInvocation(@NotNull String owner, @NotNull String name, @NotNull String desc) {
    return new Invocation(myTypes.create(org.jetbrains.org.objectweb.asm.Type.getObjectType(owner)), name,
                          returnType(desc), parameterTypes(desc));
  }

  private Type returnType(String desc) {
    return myTypes.create(org.jetbrains.org.objectweb.asm.Type.getReturnType(desc));
  }

  private List<Type> parameterTypes(String desc) {
    List<Type> types = new ArrayList<>();
    for (org.jetbrains.org.objectweb.asm.Type type : org.jetbrains.org.objectweb.asm.Type.getArgumentTypes(desc)) {
      types.add(myTypes.create(type));
    }
    return types;
  }
}
