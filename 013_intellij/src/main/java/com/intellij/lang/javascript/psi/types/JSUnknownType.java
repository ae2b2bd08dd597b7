package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;

import org.jetbrains.annotations.NotNull;

public class JSUnknownType extends JSAnyType {
  public static final JSUnknownType INSTANCE = new JSUnknownType();

  private JSUnknownType() {
    super(JSTypeSource.SourceLanguage.JS, true);
  }

  /**
   * Writes nothing, since this shared singleton has no per-instance state to record.
   */
  @Override
  public void serialize(@NotNull StringBuilder outputStream) {
  }

  @Override
  @NotNull
  public String getTypeText(TypeTextFormat format) {
    return "?";
  }
}
