/*
 * Marker type for multipart field nodes, grouped under content descriptors.
 */
package com.intellij.ws.http.request.psi;


public interface HttpMultipartField extends HttpRequestContentDescriptor {}
