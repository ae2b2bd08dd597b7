/*
 * Marker PSI type for method nodes; it declares no members of its own.
 */
package com.intellij.ws.http.request.psi;


public interface HttpMethod extends HttpRequestCompositeElement {}
