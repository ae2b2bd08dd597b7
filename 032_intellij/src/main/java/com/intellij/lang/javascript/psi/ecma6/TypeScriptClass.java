package com.intellij.lang.javascript.psi.ecma6;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.NotNull;
import com.intellij.lang.javascript.psi.JSFunction;

import java.util.Collection;

/** A class declaration or class expression of a typed file. */
public interface TypeScriptClass extends TypeScriptInterfaceClass<com.intellij.lang.javascript.psi.stubs.TypeScriptClassStub> {
  Collection<JSFunction> getIndirectSuperConstructors();

  /** The constructor declarations among the members (overloads and the implementation). */
  default TypeScriptFunction @NotNull [] getConstructors() {
    java.util.List<TypeScriptFunction> constructors = new java.util.ArrayList<>();
    for (com.intellij.lang.javascript.psi.JSElement member : getMembers()) {
      if (member instanceof TypeScriptFunction && ((TypeScriptFunction)member).isConstructor()) constructors.add((TypeScriptFunction)member);
    }
    return constructors.toArray(new TypeScriptFunction[0]);
  }

  @Override
  @Nullable
  ES6ReferenceList getExtendsList();
}
