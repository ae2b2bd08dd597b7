/*
 * Stub-tree form of ES6ImportedBinding, declaring nothing beyond what JSStubElement already
 * provides.
 */
package com.intellij.lang.ecmascript6.psi.stubs;

import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.javascript.psi.stubs.JSStubElement;

public interface ES6ImportedBindingStub extends JSStubElement<ES6ImportedBinding> {
}
