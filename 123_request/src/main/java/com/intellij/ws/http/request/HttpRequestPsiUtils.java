package com.intellij.ws.http.request;

import com.intellij.openapi.util.TextRange;
import com.intellij.ws.http.request.psi.HttpRequest;

import org.jetbrains.annotations.NotNull;

/**
 * Helpers over the requests of an HTTP request file.
 */
public class HttpRequestPsiUtils {
  /** The text range from the start of {@code first} to the end of {@code last}. */
  @NotNull
  public static TextRange getRequestsRange(@NotNull HttpRequest first, @NotNull HttpRequest last) {
    return new TextRange(first.getTextRange().getStartOffset(), last.getTextRange().getEndOffset());
  }
}
