// Stand-in for the host: the build's own data could not be read or written.
package org.jetbrains.jps.builders.storage;

import java.io.IOException;

public class BuildDataCorruptedException extends RuntimeException {
  public BuildDataCorruptedException(IOException cause) {
    super(cause);
  }

  public BuildDataCorruptedException(String message) {
    super(message);
  }
}
