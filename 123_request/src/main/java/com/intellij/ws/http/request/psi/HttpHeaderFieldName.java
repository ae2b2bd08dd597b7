/*
 * Marker PSI type for a header field's name; it has no extra methods.
 */
package com.intellij.ws.http.request.psi;


public interface HttpHeaderFieldName extends HttpRequestCompositeElement {}
