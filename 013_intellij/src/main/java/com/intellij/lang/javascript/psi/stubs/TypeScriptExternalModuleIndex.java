package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;
import org.jetbrains.annotations.NotNull;

/** The stub index of external modules, keyed by kind: reg (regular), pat (pattern), aug (augmentation). */
public class TypeScriptExternalModuleIndex extends StringStubIndexExtension<TypeScriptModule> {
  public static final StubIndexKey<String, TypeScriptModule> KEY = StubIndexKey.createIndexKey("ts.external.module.index");

  @Override
  @NotNull
  public StubIndexKey<String, TypeScriptModule> getKey() {
    return KEY;
  }
}
