/*
 * Marker PSI type for request target nodes; it declares no members.
 */
package com.intellij.ws.http.request.psi;


public interface HttpRequestTarget extends HttpRequestCompositeElement {}
