package com.intellij.ws.http.request.psi;

import com.intellij.psi.tree.IElementType;
import com.intellij.ws.http.request.HttpRequestLanguage;

import org.jetbrains.annotations.NotNull;

/**
 * The type of a token of an HTTP request file.
 */
public class HttpRequestTokenType extends IElementType {
  public HttpRequestTokenType(@NotNull String debugName) {
    super(debugName, HttpRequestLanguage.INSTANCE);
  }
}
