// Stand-in for the host: the host bundles a modified commons-vfs2 whose SFTP client factory makes its SSH directory
// lookup public; this one class stands in for that modified copy (the rest of commons-vfs2 is the Maven Central library).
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
