/*
 * Defines the single HTTP request file type, bound to HttpRequestLanguage, named HTTP and
 * defaulting to the http extension.
 */
package com.intellij.ws.http.request;

import com.intellij.openapi.fileTypes.LanguageFileType;

import org.jetbrains.annotations.NotNull;

/**
 * The file type of HTTP request files ({@code .http}).
 */
public class HttpRequestFileType extends LanguageFileType {
  public static final HttpRequestFileType INSTANCE = new HttpRequestFileType();

  /**
   * Private, so INSTANCE is the only object.
   */
  private HttpRequestFileType() {
    super(HttpRequestLanguage.INSTANCE);
  }

  @NotNull
  @Override
  public String getName() {
    return "HTTP";
  }

  @NotNull
  @Override
  public String getDefaultExtension() {
    return "http";
  }
}
