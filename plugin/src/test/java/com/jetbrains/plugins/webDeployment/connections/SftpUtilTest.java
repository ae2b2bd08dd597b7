/*
 * Checks SftpUtil, which converts between the commons-vfs SFTP identity types and the platform's
 * ssh.legacy ones. Null converts to null. A platform factory is wrapped in
 * IdentityRepositoryFactoryAdapter, and unwrapping returns that same object. A factory not made by
 * wrap is delegated to, and identity info keeps its key file and passphrase.
 */
package com.jetbrains.plugins.webDeployment.connections;

import com.intellij.ssh.legacy.SftpIdentityInfo;
import com.intellij.ssh.legacy.SftpIdentityRepositoryFactory;
import com.jcraft.jsch.IdentityRepository;
import com.jcraft.jsch.JSch;
import org.apache.commons.vfs2.provider.sftp.IdentityInfo;
import org.apache.commons.vfs2.provider.sftp.IdentityRepositoryFactory;
import org.junit.jupiter.api.Test;

import java.io.File;

import static org.junit.jupiter.api.Assertions.*;

class SftpUtilTest {
  @Test
  void wrappingRoundTripsWithoutExtraLayers() {
    assertNull(SftpUtil.wrap(null));
    assertNull(SftpUtil.unwrap((IdentityRepositoryFactory)null));
    SftpIdentityRepositoryFactory platform = new SftpIdentityRepositoryFactory() {
      @Override public IdentityRepository create(JSch jsch) { return null; }
    };
    IdentityRepositoryFactory wrapped = SftpUtil.wrap(platform);
    assertInstanceOf(IdentityRepositoryFactoryAdapter.class, wrapped);
    assertSame(platform, SftpUtil.unwrap(wrapped));
  }

  @Test
  void foreignFactoriesAreDelegatedTo() {
    JSch jsch = new JSch();
    IdentityRepository repository = jsch.getIdentityRepository();
    // Returns the repository only for this JSch instance, so assertSame proves the call is passed
    // on with the same argument.
    IdentityRepositoryFactory library = j -> j == jsch ? repository : null;
    assertSame(repository, SftpUtil.unwrap(library).create(jsch));
  }

  @Test
  void identitiesKeepKeyFileAndPassphrase() {
    byte[] passphrase = "secret".getBytes();
    SftpIdentityInfo info = SftpUtil.unwrap(new IdentityInfo(new File("/home/dev/.ssh/id_rsa"), new File("/home/dev/.ssh/id_rsa.pub"), passphrase));
    // Only the private key file and the passphrase are checked; the public key file is not.
    assertEquals(new File("/home/dev/.ssh/id_rsa"), info.getPrivateKeyFile());
    assertArrayEquals(passphrase, info.getPassphrase());
    assertNull(SftpUtil.unwrap((IdentityInfo[])null));
    // An empty array gives an empty array rather than null, and a one-element array gives one
    // converted entry.
    assertEquals(0, SftpUtil.unwrap(new IdentityInfo[0]).length);
    assertEquals(1, SftpUtil.unwrap(new IdentityInfo[]{new IdentityInfo(new File("k"))}).length);
  }
}
