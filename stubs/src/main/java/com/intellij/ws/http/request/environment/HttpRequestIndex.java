// Stand-in for the host: the index of the HTTP request environment files (none here: no environment).
package com.intellij.ws.http.request.environment;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;
import java.util.Collections;

public final class HttpRequestIndex {
  private HttpRequestIndex() {
  }

  public static @NotNull Collection<String> getAllEnvironments(@NotNull Project project) {
    return Collections.emptyList();
  }
}
