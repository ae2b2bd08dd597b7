// Stand-in for the host: runs before and after the REST client sends a request.
package com.intellij.ws.rest.client;

import org.apache.http.client.CookieStore;
import org.jetbrains.annotations.NotNull;

public interface RestClientRequestProcessor {
  void preProcessRequest(@NotNull RestClientRequest request);

  void postProcessRequest(@NotNull RestClientRequest request, @NotNull CookieStore store);
}
