package com.intellij.lang.javascript.psi.ecma6;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.NotNull;
import com.intellij.lang.javascript.psi.JSFunction;

import java.util.Collection;

/** A class declaration or class expression of a typed file. */
public interface TypeScriptClass extends TypeScriptInterfaceClass {
  Collection<JSFunction> getIndirectSuperConstructors();

  TypeScriptFunction @NotNull [] getConstructors();

  @Override
  @Nullable
  ES6ReferenceList getExtendsList();
}
