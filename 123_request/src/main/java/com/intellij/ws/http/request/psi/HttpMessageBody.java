/*
 * Marker type for message body nodes, grouped under the request message type.
 */
package com.intellij.ws.http.request.psi;


public interface HttpMessageBody extends HttpRequestMessage {}
