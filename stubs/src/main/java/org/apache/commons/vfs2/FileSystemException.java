// Stand-in for the host: the host's bundled (modified) virtual file system library: a file system failure.
package org.apache.commons.vfs2;

import java.io.IOException;

public class FileSystemException extends IOException {
  public FileSystemException(String message) {
    super(message);
  }
}
