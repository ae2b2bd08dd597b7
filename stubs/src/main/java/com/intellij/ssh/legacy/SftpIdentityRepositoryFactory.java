// Stand-in for the host: creates the identity repository an SFTP session authenticates with.
package com.intellij.ssh.legacy;

import com.jcraft.jsch.IdentityRepository;
import com.jcraft.jsch.JSch;

public abstract class SftpIdentityRepositoryFactory {
  public abstract IdentityRepository create(JSch jsch);
}
