/*
 * Extends the base function stub for function properties with two more stored values: the
 * property's access type and its JavaScript context.
 */
package com.intellij.lang.ecmascript6.psi.stubs;

import com.intellij.lang.ecmascript6.psi.ES6FunctionProperty;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.stubs.JSFunctionStubBase;
import com.intellij.lang.javascript.psi.types.JSContext;

public interface ES6FunctionPropertyStub<T extends ES6FunctionProperty> extends JSFunctionStubBase<T> {
  JSAttributeList.AccessType getAccessType();

  JSContext getJSContext();
}
