/*
 * Stub for ES6ReferenceList, extending the generic reference-list stub with one extra boolean
 * query.
 */
package com.intellij.lang.ecmascript6.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.ES6ReferenceList;
import com.intellij.lang.javascript.psi.stubs.JSReferenceListStub;

public interface ES6ReferenceListStub extends JSReferenceListStub<ES6ReferenceList> {
  boolean hasNotQualifiedNameExpressions();
}
