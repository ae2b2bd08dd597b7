/*
 * Marker type for a group of request messages, grouped under request bodies.
 */
package com.intellij.ws.http.request.psi;


public interface HttpRequestMessagesGroup extends HttpRequestBody {}
