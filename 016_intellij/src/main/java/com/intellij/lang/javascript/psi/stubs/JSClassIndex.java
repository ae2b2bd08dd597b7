package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;
import org.jetbrains.annotations.NotNull;

/** The stub index of classes and interfaces by name; an interface's key starts with '^'. */
public class JSClassIndex extends StringStubIndexExtension<JSClass> {
  public static final StubIndexKey<String, JSClass> KEY = StubIndexKey.createIndexKey("js.class.index");

  /** The key a class or interface is indexed under. */
  @NotNull
  public static String getNameToIndex(@NotNull String name, boolean isInterface) {
    return isInterface ? "^" + name : name;
  }

  @Override
  @NotNull
  public StubIndexKey<String, JSClass> getKey() {
    return KEY;
  }
}
