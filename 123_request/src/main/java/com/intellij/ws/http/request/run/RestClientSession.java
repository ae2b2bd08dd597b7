/*
 * Holds one HTTP response in public fields: the project's global request variables, the headers,
 * the content type, the body text and the status code. create builds it from a RestClientResponse.
 * It reads the global variables from the project's HttpRequestGlobalContext and splits the
 * response content type into a MIME type string and a charset name.
 */
package com.intellij.ws.http.request.run;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ws.rest.client.RestClientResponse;

import org.apache.http.Header;
import org.apache.http.entity.ContentType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RestClientSession {

  public HttpRequestGlobalContext.RestClientVariables global;
  public HttpResponseHeaders headers;
  public HttpResponseContentType contentType;
  public String content;
  public int statusCode;

  public RestClientSession(
      @NotNull HttpRequestGlobalContext.RestClientVariables global,
      @NotNull HttpResponseHeaders headers,
      @NotNull HttpResponseContentType contentType,
      @NotNull String content,
      int statusCode
  ) {
    this.global = global;
    this.headers = headers;
    this.contentType = contentType;
    this.content = content;
    this.statusCode = statusCode;
  }

  @NotNull
  public static RestClientSession create(@NotNull Project project, @NotNull RestClientResponse response) {
    // Fetched from the project context each time a session is created.
    HttpRequestGlobalContext.RestClientVariables global = HttpRequestGlobalContext.getInstance(project).getGlobal();

    HttpResponseHeaders headers = new HttpResponseHeaders(response.getAllHeaders());
    ContentType type = response.getContentType();
    // The charset name is null when the content type has no charset; for example, a type with only
    // a MIME type gives that MIME type and null.
    HttpResponseContentType contentType = new HttpResponseContentType(type.getMimeType(), type.getCharset() != null ? type.getCharset().name() : null);

    return new RestClientSession(
        global,
        headers,
        contentType,
        response.getContent(),
        response.getStatusLine().getStatusCode()
    );
  }

  public static class HttpResponseHeaders {
    public Header[] headers;

    public HttpResponseHeaders(Header[] headers) {
      this.headers = headers;
    }

    /**
     * Scans the headers in order and ignores case, so "content-type" matches "Content-Type". If
     * several headers share a name, only the first one's value is returned; a name that is not
     * present gives null.
     */
    @Nullable
    public String valueOf(@NotNull String name) {
      for (Header header : headers) {
        if (StringUtil.equalsIgnoreCase(header.getName(), name)) {
          return header.getValue();
        }
      }
      return null;
    }
  }

  public static class HttpResponseContentType {
    public String mimeType;
    public String charset;

    public HttpResponseContentType(String mimeType, String charset) {
      this.mimeType = mimeType;
      this.charset = charset;
    }
  }
}
