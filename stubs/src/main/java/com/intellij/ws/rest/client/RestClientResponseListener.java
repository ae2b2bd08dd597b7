// Stand-in for the host: told what the REST client received.
package com.intellij.ws.rest.client;

import java.util.Collection;
import org.apache.http.cookie.Cookie;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RestClientResponseListener {
  void onResponse(@Nullable String header, @NotNull String response, @Nullable String mimeType, @NotNull String status);

  void onErrorResponse(String response);

  void onSetCookies(Collection<Cookie> cookies);
}
