package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.psi.stubs.StubElement;

/** What interfaces and classes of typed files share. */
public interface TypeScriptInterfaceClass<T extends StubElement> extends JSClass<T>, TypeScriptTypeParameterListOwner {
}
