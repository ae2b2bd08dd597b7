/*
 * Marker PSI type for a query parameter's value; it declares no members.
 */
package com.intellij.ws.http.request.psi;


public interface HttpQueryParameterValue extends HttpRequestCompositeElement {}
