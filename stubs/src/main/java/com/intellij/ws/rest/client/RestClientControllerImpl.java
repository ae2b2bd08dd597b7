// Stand-in for the host: sends REST client requests (no network here: nothing is sent, no response comes).
package com.intellij.ws.rest.client;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RestClientControllerImpl implements RestClientController {
  public RestClientControllerImpl(@NotNull Project project) {
  }

  @Override
  public void onGoButtonClick(RestClientRequest request, RestClientResponseListener listener, RestClientRequestProcessor processor) {
  }

  protected void addToHistory(@NotNull Project project, @NotNull RestClientRequest request, @Nullable RestClientResponse response) {
  }
}
