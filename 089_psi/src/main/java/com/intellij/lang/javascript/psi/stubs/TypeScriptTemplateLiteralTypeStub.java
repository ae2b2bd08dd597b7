/*
 * Stub type for a template literal type that declares nothing beyond JSStubElement.
 */
package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptTemplateLiteralType;

public interface TypeScriptTemplateLiteralTypeStub extends JSStubElement<TypeScriptTemplateLiteralType> {
}
