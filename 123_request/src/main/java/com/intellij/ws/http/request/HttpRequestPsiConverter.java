package com.intellij.ws.http.request;

import com.intellij.ws.rest.client.RestClientRequest;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Writes a REST client request as the text of an HTTP request file entry.
 */
public class HttpRequestPsiConverter {
  @NotNull
  public static String toPsiHttpRequest(@NotNull RestClientRequest request) {
    return toPsiHttpRequest(request, null);
  }

  /**
   * "METHOD url", then a {@code <> file} line that names the saved response when there is one, then
   * the separator and a blank line, so the next entry can follow.
   */
  @NotNull
  public static String toPsiHttpRequest(@NotNull RestClientRequest request, @Nullable String responseFileName) {
    final StringBuilder text = new StringBuilder();
    text.append(request.httpMethod).append(' ').append(request).append('\n');
    if (responseFileName != null) {
      text.append("\n<> ").append(responseFileName).append('\n');
    }
    text.append("\n###\n\n");
    return text.toString();
  }
}
