// Stand-in for the host: reads a stream to its end.
package com.intellij.docker.remote.run.runtime;

import com.intellij.openapi.progress.ProgressIndicator;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class InputStreamConsumer {
  private final InputStream myStream;

  private InputStreamConsumer(InputStream stream) {
    myStream = stream;
  }

  /**
   * The indicator is ignored, and nothing is read until wait4Result is called.
   */
  public static InputStreamConsumer consume(InputStream stream, ProgressIndicator indicator) {
    return new InputStreamConsumer(stream);
  }

  public String wait4Result() throws IOException {
    return new String(myStream.readAllBytes(), StandardCharsets.UTF_8);
  }
}
