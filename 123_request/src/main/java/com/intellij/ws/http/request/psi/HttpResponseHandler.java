/*
 * PSI node for a response handler whose script child may be missing.
 */
package com.intellij.ws.http.request.psi;

import org.jetbrains.annotations.Nullable;

public interface HttpResponseHandler extends HttpRequestCompositeElement {
  @Nullable HttpResponseScript getResponseScript();
}
