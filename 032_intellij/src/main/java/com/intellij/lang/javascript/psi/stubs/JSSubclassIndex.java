package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;
import org.jetbrains.annotations.NotNull;

/** The stub index of elements by the name of a type they extend. */
public class JSSubclassIndex extends StringStubIndexExtension<JSElement> {
  public static final StubIndexKey<String, JSElement> KEY = StubIndexKey.createIndexKey("js.subclass.index");

  @Override
  @NotNull
  public StubIndexKey<String, JSElement> getKey() {
    return KEY;
  }
}
