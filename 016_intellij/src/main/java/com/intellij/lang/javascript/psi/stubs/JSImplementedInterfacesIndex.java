package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;
import org.jetbrains.annotations.NotNull;

/** The stub index of classes by each name written in their implements list. */
public class JSImplementedInterfacesIndex extends StringStubIndexExtension<JSClass> {
  public static final StubIndexKey<String, JSClass> KEY = StubIndexKey.createIndexKey("js.implemented.interfaces.index");

  @Override
  @NotNull
  public StubIndexKey<String, JSClass> getKey() {
    return KEY;
  }
}
