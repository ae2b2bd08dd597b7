package com.intellij.lang.ecmascript6.psi.stubs;

import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.javascript.psi.stubs.JSStubElement;
import com.intellij.lang.javascript.psi.stubs.JSTypeOwnerStub;

import org.jetbrains.annotations.Nullable;

/**
 * Stub for an `export default` assignment, carrying its type and initializer reference.
 */
public interface ES6ExportDefaultAssignmentStub extends JSStubElement<ES6ExportDefaultAssignment>, JSTypeOwnerStub<ES6ExportDefaultAssignment> {
  /**
   * Name used for an `export default` element that has no name of its own.
   */
  String ALT_DEFAULT_NAME = "alt.default.name";

  /**
   * Null when the stub holds no initializer reference.
   */
  @Nullable
  String getInitializerReference();
}
