/*
 * Marker PSI type for header field nodes; it declares no members of its own.
 */
package com.intellij.ws.http.request.psi;


public interface HttpHeaderField extends HttpRequestCompositeElement {}
