// Stand-in for the host: sends REST client requests.
package com.intellij.ws.rest.client;

public interface RestClientController {
  void onGoButtonClick(RestClientRequest request, RestClientResponseListener listener, RestClientRequestProcessor processor);
}
