// Stand-in for the host: the host's bundled (modified) virtual file system library, whose SFTP client factory
// makes its SSH directory lookup public.
package org.apache.commons.vfs2.provider.sftp;

import java.io.File;

public final class SftpClientFactory {
  private SftpClientFactory() {
  }

  /** The user's SSH directory. */
  public static File findSshDir() {
    return new File(System.getProperty("user.home"), ".ssh");
  }
}
