/*
 * PSI node for a file path that exposes a non-null display string.
 */
package com.intellij.ws.http.request.psi;

import org.jetbrains.annotations.NotNull;

public interface HttpFilePath extends HttpRequestCompositeElement {
  @NotNull String getPresentablePath();
}
