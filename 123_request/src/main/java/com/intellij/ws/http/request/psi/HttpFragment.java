/*
 * Marker PSI type for fragment nodes; it adds nothing beyond the composite base.
 */
package com.intellij.ws.http.request.psi;


public interface HttpFragment extends HttpRequestCompositeElement {}
