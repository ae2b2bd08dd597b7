package com.intellij.ws.http.request;

import com.intellij.lang.Language;

/**
 * The language of HTTP request files.
 */
public class HttpRequestLanguage extends Language {
  public static final HttpRequestLanguage INSTANCE = new HttpRequestLanguage();

  private HttpRequestLanguage() {
    super("HTTP Request");
  }
}
