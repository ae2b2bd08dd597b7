// Stand-in for the host: the REST client plug-in's request to send.
package com.intellij.ws.rest.client;

import org.apache.http.Header;

import java.util.ArrayList;
import java.util.List;

public class RestClientRequest {
  public String httpMethod;
  private final String myUrl;
  /** The headers to send, in order. */
  public final List<Header> headers = new ArrayList<>();
  /** The body to send, or null for none. */
  public String textToSend;

  public RestClientRequest(String httpMethod, String url) {
    this.httpMethod = httpMethod;
    myUrl = url;
  }

  @Override
  public String toString() {
    return myUrl;
  }
}
