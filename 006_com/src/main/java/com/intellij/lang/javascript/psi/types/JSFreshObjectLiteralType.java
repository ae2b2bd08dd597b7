package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSRecordType;

import org.jetbrains.annotations.NotNull;

/**
 * The type of an object literal as written, before it is assigned anywhere ("fresh").
 */
public interface JSFreshObjectLiteralType extends JSRecordType {
  @NotNull
  JSRecordType removeFreshness();
}
