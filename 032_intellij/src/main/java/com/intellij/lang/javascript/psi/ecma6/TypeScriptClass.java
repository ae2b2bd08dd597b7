package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSFunction;

import java.util.Collection;

/** A class declaration or class expression of a typed file. */
public interface TypeScriptClass extends TypeScriptInterfaceClass {
  Collection<JSFunction> getIndirectSuperConstructors();
}
