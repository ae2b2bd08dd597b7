/*
 * Common supertype for variable nodes, extending the composite element type.
 */
package com.intellij.ws.http.request.psi;


public interface HttpVariableBase extends HttpRequestCompositeElement {}
