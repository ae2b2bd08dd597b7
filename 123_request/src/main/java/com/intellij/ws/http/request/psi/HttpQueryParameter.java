/*
 * Marker PSI type for one query parameter node; it declares no members.
 */
package com.intellij.ws.http.request.psi;


public interface HttpQueryParameter extends HttpRequestCompositeElement {}
