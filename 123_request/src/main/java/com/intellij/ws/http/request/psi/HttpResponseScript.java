/*
 * PSI node for a response script whose body child may be missing.
 */
package com.intellij.ws.http.request.psi;

import org.jetbrains.annotations.Nullable;

public interface HttpResponseScript extends HttpRequestCompositeElement {
  @Nullable HttpScriptBody getScriptBody();
}
