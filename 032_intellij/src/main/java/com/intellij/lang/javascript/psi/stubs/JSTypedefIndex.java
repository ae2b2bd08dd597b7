package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;
import org.jetbrains.annotations.NotNull;

/** The stub index of typedef declarations by the name they define. */
public class JSTypedefIndex extends StringStubIndexExtension<JSElement> {
  public static final StubIndexKey<String, JSElement> KEY = StubIndexKey.createIndexKey("js.typedef.stub.index");

  /**
   * The type of a stored typedef value: its leading decimal offset and one separator after it are
   * dropped, e.g. "12:Foo" gives "Foo".
   */
  public static String getTypeByIndexValue(@NotNull String type) {
    int i = 0;
    while (type.length() > i && Character.isDigit(type.charAt(i))) i++;
    return type.length() > i && !isTypeCharacter(type.charAt(i)) ? type.substring(i + 1) : type.substring(i);
  }

  private static boolean isTypeCharacter(char c) {
    return Character.isJavaIdentifierStart(c) || "%{(*?!$\"'.-".indexOf(c) >= 0;
  }

  @Override
  @NotNull
  public StubIndexKey<String, JSElement> getKey() {
    return KEY;
  }
}
