/*
 * Shared supertype for the body kinds: multipart messages and message groups.
 */
package com.intellij.ws.http.request.psi;


public interface HttpRequestBody extends HttpRequestCompositeElement {}
