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
    if (type.indexOf(ADDITIONAL_DATA_SEPARATOR) >= 0) type = type.substring(0, type.indexOf(ADDITIONAL_DATA_SEPARATOR));
    int i = 0;
    while (type.length() > i && Character.isDigit(type.charAt(i))) i++;
    return type.length() > i && !isTypeCharacter(type.charAt(i)) ? type.substring(i + 1) : type.substring(i);
  }

  /** Marks a stored typedef value with data a framework adds (e.g. that it names an xtype), after a separator no type text holds. */
  public static String addAdditionalData(@NotNull String value, String data) {
    return value + ADDITIONAL_DATA_SEPARATOR + data;
  }

  /** The data addAdditionalData put after the value, null when there is none. */
  public static String getAdditionalDataByIndexValue(@NotNull String value) {
    int separator = value.indexOf(ADDITIONAL_DATA_SEPARATOR);
    return separator < 0 ? null : value.substring(separator + 1);
  }

  private static final char ADDITIONAL_DATA_SEPARATOR = '\u0001';

  private static boolean isTypeCharacter(char c) {
    return Character.isJavaIdentifierStart(c) || "%{(*?!$\"'.-".indexOf(c) >= 0;
  }

  @Override
  @NotNull
  public StubIndexKey<String, JSElement> getKey() {
    return KEY;
  }
}
