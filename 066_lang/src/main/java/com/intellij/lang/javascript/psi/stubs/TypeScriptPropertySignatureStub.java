/*
 * Stub for a TypeScript property signature that holds its qualified name data and whether the
 * property is optional.
 */
package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;

public interface TypeScriptPropertySignatureStub extends JSStubElement<TypeScriptPropertySignature>,
                                                        JSQualifiedStub<TypeScriptPropertySignature> {
  boolean isOptional();
}
