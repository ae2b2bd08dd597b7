// Stand-in for the host: a private key to authenticate with.
package com.intellij.ssh.legacy;

import org.jetbrains.annotations.Nullable;

import java.io.File;

public class SftpIdentityInfo {
  private final File myPrivateKeyFile;
  private final byte[] myPassphrase;

  /**
   * This stub drops the public-key file argument.
   */
  public SftpIdentityInfo(File privateKeyFile, @Nullable File publicKey, byte @Nullable [] passphrase) {
    myPrivateKeyFile = privateKeyFile;
    myPassphrase = passphrase;
  }

  public File getPrivateKeyFile() {
    return myPrivateKeyFile;
  }

  public byte @Nullable [] getPassphrase() {
    return myPassphrase;
  }
}
