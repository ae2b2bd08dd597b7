/*
 * Marker type for input-file nodes, grouped under the request message type.
 */
package com.intellij.ws.http.request.psi;


public interface HttpInputFile extends HttpRequestMessage {}
