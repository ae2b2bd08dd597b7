/*
 * Marker PSI type for absolute path nodes; it declares no members.
 */
package com.intellij.ws.http.request.psi;


public interface HttpPathAbsolute extends HttpRequestCompositeElement {}
