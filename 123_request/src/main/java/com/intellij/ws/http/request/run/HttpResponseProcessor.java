package com.intellij.ws.http.request.run;

import org.jetbrains.annotations.Nullable;

/**
 * Told by the request history which file a response was saved in.
 */
public interface HttpResponseProcessor {
  /** Ignores the response file. */
  HttpResponseProcessor EMPTY_PROCESSOR = responseFileName -> { };

  /**
   * @param responseFileName the name of the response file in the log directory, or null when no file
   *                         was written
   */
  void onResponseExecuted(@Nullable String responseFileName);
}
