/*
 * Shared supertype for nodes that carry content: requests and multipart fields.
 */
package com.intellij.ws.http.request.psi;


public interface HttpRequestContentDescriptor extends HttpRequestCompositeElement {}
