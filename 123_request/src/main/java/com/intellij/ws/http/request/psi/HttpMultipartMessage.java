/*
 * Marker type for multipart message nodes, grouped under request bodies.
 */
package com.intellij.ws.http.request.psi;


public interface HttpMultipartMessage extends HttpRequestBody {}
