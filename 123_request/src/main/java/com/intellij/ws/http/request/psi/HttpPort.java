/*
 * Marker PSI type for port nodes; it declares no members beyond the base.
 */
package com.intellij.ws.http.request.psi;


public interface HttpPort extends HttpRequestCompositeElement {}
