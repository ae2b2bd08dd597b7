/*
 * PSI node for one request, which exposes an optional response handler and its difference-file
 * entries as a non-null list.
 */
package com.intellij.ws.http.request.psi;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface HttpRequest extends HttpRequestContentDescriptor {
  @Nullable HttpResponseHandler getResponseHandler();

  @NotNull List<HttpDifferenceFile> getDifferenceFileList();
}
