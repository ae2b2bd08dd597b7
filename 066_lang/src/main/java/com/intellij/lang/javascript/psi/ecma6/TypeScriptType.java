package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.util.ArrayFactory;

/**
 * A type written in TypeScript syntax; usable anywhere a JSTypeDeclaration is expected.
 */
public interface TypeScriptType extends JSTypeDeclaration {
  TypeScriptType[] EMPTY_ARRAY = new TypeScriptType[0];

  ArrayFactory<TypeScriptType> ARRAY_FACTORY = count -> count == 0 ? EMPTY_ARRAY : new TypeScriptType[count];
}
