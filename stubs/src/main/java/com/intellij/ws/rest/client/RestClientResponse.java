// Stand-in for the host: the REST client plug-in's received HTTP response.
package com.intellij.ws.rest.client;

import org.apache.http.Header;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.entity.ContentType;
import org.apache.http.message.BasicStatusLine;
import org.jetbrains.annotations.NotNull;

public class RestClientResponse {
  private final StatusLine myStatusLine;
  private final ContentType myContentType;
  private final Header[] myHeaders;
  private final String myContent;

  public RestClientResponse(int statusCode, @NotNull ContentType contentType, @NotNull String content, Header @NotNull ... headers) {
    myStatusLine = new BasicStatusLine(HttpVersion.HTTP_1_1, statusCode, null);
    myContentType = contentType;
    myContent = content;
    myHeaders = headers;
  }

  public @NotNull StatusLine getStatusLine() {
    return myStatusLine;
  }

  public @NotNull ContentType getContentType() {
    return myContentType;
  }

  public Header @NotNull [] getAllHeaders() {
    return myHeaders;
  }

  public @NotNull String getContent() {
    return myContent;
  }

  public long getContentLength() {
    return myContent.length();
  }
}
