package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;
import org.jetbrains.annotations.NotNull;

/** The stub index of classes and interfaces by each name written in their extends list. */
public class JSSuperClassIndex extends StringStubIndexExtension<JSClass> {
  public static final StubIndexKey<String, JSClass> KEY = StubIndexKey.createIndexKey("js.super.class.index");

  @Override
  @NotNull
  public StubIndexKey<String, JSClass> getKey() {
    return KEY;
  }
}
