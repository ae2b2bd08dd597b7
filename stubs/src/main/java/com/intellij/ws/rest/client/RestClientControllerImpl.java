// Stand-in for the host: sends REST client requests with the Apache HTTP client, at once on the caller's thread, and hands the response back.
package com.intellij.ws.rest.client;

import com.intellij.openapi.project.Project;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class RestClientControllerImpl implements RestClientController {
  private final Project myProject;

  public RestClientControllerImpl(@NotNull Project project) {
    myProject = project;
  }

  @Override
  public void onGoButtonClick(RestClientRequest request, RestClientResponseListener listener, RestClientRequestProcessor processor) {
    processor.preProcessRequest(request);
    BasicCookieStore cookies = new BasicCookieStore();
    RestClientResponse response = null;
    try (CloseableHttpClient client = HttpClients.custom().setDefaultCookieStore(cookies).build()) {
      RequestBuilder builder = RequestBuilder.create(request.httpMethod).setUri(request.toString());
      for (Header header : request.headers) builder.addHeader(header);
      if (request.textToSend != null) builder.setEntity(new StringEntity(request.textToSend, StandardCharsets.UTF_8));
      try (CloseableHttpResponse answer = client.execute(builder.build())) {
        HttpEntity entity = answer.getEntity();
        ContentType type = entity == null ? ContentType.DEFAULT_TEXT : ContentType.getOrDefault(entity);
        if (type.getCharset() == null) type = type.withCharset(StandardCharsets.UTF_8);
        String content = entity == null ? "" : EntityUtils.toString(entity, type.getCharset());
        int code = answer.getStatusLine().getStatusCode();
        response = new RestClientResponse(code, type, content, answer.getAllHeaders());
        StringBuilder header = new StringBuilder(answer.getStatusLine().toString());
        for (Header each : answer.getAllHeaders()) header.append('\n').append(each.getName()).append(": ").append(each.getValue());
        listener.onResponse(header.toString(), content, type.getMimeType(), "Response code: " + code);
      }
      listener.onSetCookies(cookies.getCookies());
    }
    catch (IOException | IllegalArgumentException e) {
      listener.onErrorResponse(String.valueOf(e.getMessage()));
    }
    addToHistory(myProject, request, response);
    processor.postProcessRequest(request, cookies);
  }

  protected void addToHistory(@NotNull Project project, @NotNull RestClientRequest request, @Nullable RestClientResponse response) {
  }
}
