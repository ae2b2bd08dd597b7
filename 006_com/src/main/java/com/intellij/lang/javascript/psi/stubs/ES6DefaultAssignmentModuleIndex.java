package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.ecmascript6.psi.JSExportAssignment;
import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;
import org.jetbrains.annotations.NotNull;

/** The stub index of default export assignments, keyed by the module's base name and by the name of the exported symbol. */
public class ES6DefaultAssignmentModuleIndex extends StringStubIndexExtension<JSExportAssignment> {
  public static final StubIndexKey<String, JSExportAssignment> KEY = StubIndexKey.createIndexKey("es6.default.assignment.module.index");

  @Override
  @NotNull
  public StubIndexKey<String, JSExportAssignment> getKey() {
    return KEY;
  }
}
