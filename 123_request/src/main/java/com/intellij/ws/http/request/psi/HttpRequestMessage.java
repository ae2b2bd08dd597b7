/*
 * Shared supertype for the message kinds: message bodies and input files.
 */
package com.intellij.ws.http.request.psi;


public interface HttpRequestMessage extends HttpRequestCompositeElement {}
