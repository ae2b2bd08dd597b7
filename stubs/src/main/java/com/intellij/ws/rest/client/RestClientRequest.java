// Stand-in for the host: the REST client plug-in's request to send.
package com.intellij.ws.rest.client;

public class RestClientRequest {
  public String httpMethod;
  private final String myUrl;

  public RestClientRequest(String httpMethod, String url) {
    this.httpMethod = httpMethod;
    myUrl = url;
  }

  @Override
  public String toString() {
    return myUrl;
  }
}
