/*
 * Marker PSI type for a query parameter's key; it declares no members.
 */
package com.intellij.ws.http.request.psi;


public interface HttpQueryParameterKey extends HttpRequestCompositeElement {}
