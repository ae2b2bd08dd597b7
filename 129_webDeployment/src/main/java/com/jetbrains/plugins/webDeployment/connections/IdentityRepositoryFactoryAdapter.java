package com.jetbrains.plugins.webDeployment.connections;

import com.intellij.ssh.legacy.SftpIdentityRepositoryFactory;
import com.jcraft.jsch.IdentityRepository;
import com.jcraft.jsch.JSch;
import org.apache.commons.vfs2.provider.sftp.IdentityRepositoryFactory;

/**
 * Hands a platform SSH identity repository factory to the SFTP library; {@link SftpUtil} wraps and unwraps with it.
 */
public class IdentityRepositoryFactoryAdapter implements IdentityRepositoryFactory {
  private final SftpIdentityRepositoryFactory myOriginal;

  public IdentityRepositoryFactoryAdapter(SftpIdentityRepositoryFactory original) {
    myOriginal = original;
  }

  public SftpIdentityRepositoryFactory getOriginal() {
    return myOriginal;
  }

  @Override
  public IdentityRepository create(JSch jsch) {
    return myOriginal.create(jsch);
  }
}
