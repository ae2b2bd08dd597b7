/*
 * Models an unknown type through shared instances, one for JS and one for TypeScript, whose text
 * depends on the source language and whose serialization appends nothing.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;

import org.jetbrains.annotations.NotNull;

public class JSUnknownType extends JSAnyType {
  public static final JSUnknownType INSTANCE = new JSUnknownType();
  /**
   * Same object as INSTANCE, so identity checks treat both names alike.
   */
  public static final JSUnknownType JS_INSTANCE = INSTANCE;
  /** TypeScript's unknown type. */
  public static final JSUnknownType TS_INSTANCE = new JSUnknownType(JSTypeSource.SourceLanguage.TS);

  /**
   * Private constructors limit instances to these static fields.
   */
  private JSUnknownType() {
    this(JSTypeSource.SourceLanguage.JS);
  }

  private JSUnknownType(@NotNull JSTypeSource.SourceLanguage language) {
    super(language, true);
  }

  @Override
  public void serialize(@NotNull StringBuilder outputStream) {
  }

  @Override
  @NotNull
  public String getTypeText(TypeTextFormat format) {
    // TS_INSTANCE yields "unknown"; the JS instances yield "?".
    return isTypeScript() ? "unknown" : "?";
  }
}
