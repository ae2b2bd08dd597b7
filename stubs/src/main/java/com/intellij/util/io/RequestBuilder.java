// Stand-in for the host: a configurable HTTP request.
package com.intellij.util.io;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;

public abstract class RequestBuilder {
  public abstract @NotNull RequestBuilder connectTimeout(int value);

  public abstract @NotNull RequestBuilder readTimeout(int value);

  public abstract @NotNull RequestBuilder tuner(@Nullable HttpRequests.ConnectionTuner tuner);

  public abstract <T> T connect(@NotNull HttpRequests.RequestProcessor<T> processor) throws IOException;

  /** Like connect, but a failed request gives the error value (logged when a logger is given). */
  public <T> T connect(@NotNull HttpRequests.RequestProcessor<T> processor, T errorValue, @Nullable com.intellij.openapi.diagnostic.Logger logger) {
    try {
      return connect(processor);
    }
    catch (IOException e) {
      if (logger != null) logger.warn(e);
      return errorValue;
    }
  }
}
