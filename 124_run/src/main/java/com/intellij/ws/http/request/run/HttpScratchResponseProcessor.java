package com.intellij.ws.http.request.run;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ws.http.request.psi.HttpRequest;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * For a request of a scratch file, which lives outside the project: the response is named by its
 * absolute path.
 */
public class HttpScratchResponseProcessor extends HttpPhysicalResponseProcessor {
  public HttpScratchResponseProcessor(@NotNull HttpRequest request) {
    super(request);
  }

  @NotNull
  @Override
  protected String toReference(@NotNull String responsePath, @Nullable VirtualFile requestDirectory) {
    return responsePath;
  }
}
