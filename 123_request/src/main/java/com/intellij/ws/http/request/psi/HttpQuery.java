/*
 * Marker PSI type for query nodes; it declares no members of its own.
 */
package com.intellij.ws.http.request.psi;


public interface HttpQuery extends HttpRequestCompositeElement {}
