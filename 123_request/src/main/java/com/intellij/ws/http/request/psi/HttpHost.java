/*
 * Marker PSI type for host nodes; it declares no members beyond the composite base.
 */
package com.intellij.ws.http.request.psi;


public interface HttpHost extends HttpRequestCompositeElement {}
