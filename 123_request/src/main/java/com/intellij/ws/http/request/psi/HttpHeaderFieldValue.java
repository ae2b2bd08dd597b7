/*
 * Marker PSI type for a header field's value; it has no extra methods.
 */
package com.intellij.ws.http.request.psi;


public interface HttpHeaderFieldValue extends HttpRequestCompositeElement {}
