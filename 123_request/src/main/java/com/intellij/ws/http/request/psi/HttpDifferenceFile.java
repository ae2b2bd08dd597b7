/*
 * PSI node for a difference-file entry; its file path may be absent.
 */
package com.intellij.ws.http.request.psi;

import org.jetbrains.annotations.Nullable;

public interface HttpDifferenceFile extends HttpRequestCompositeElement {
  @Nullable HttpFilePath getFilePath();
}
