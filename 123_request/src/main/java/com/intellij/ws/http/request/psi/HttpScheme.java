/*
 * Marker PSI type for scheme nodes; it declares no members of its own.
 */
package com.intellij.ws.http.request.psi;


public interface HttpScheme extends HttpRequestCompositeElement {}
