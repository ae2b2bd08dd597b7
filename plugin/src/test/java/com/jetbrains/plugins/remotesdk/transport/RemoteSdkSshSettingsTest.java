/*
 * Checks how SshConnectionServiceUtil turns RemoteCredentials into a SessionConfig and into
 * identity lists, and how a failed connection check surfaces. For OPEN_SSH credentials, a missing
 * user or port is filled from the host entry in the OpenSSH client config under the home
 * directory. Each test therefore runs with user.home pointed at a temporary directory holding such
 * a file: setup swaps the property and writes the file, and teardown restores the property.
 */
package com.jetbrains.plugins.remotesdk.transport;

import com.intellij.remote.AuthType;
import com.intellij.remote.RemoteCredentials;
import com.intellij.remote.RemoteSdkException;
import com.intellij.ssh.ConnectionBuilder;
import com.intellij.ssh.SessionConfig;
import com.intellij.ssh.legacy.SftpIdentityInfo;
import com.jcraft.jsch.UserInfo;
import com.jetbrains.plugins.remotesdk.RemoteSdkSessionUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class RemoteSdkSshSettingsTest {
  /**
   * A port of -1 counts as not set in the connection settings.
   */
  private static final int UNSPECIFIED = -1;

  @TempDir Path myHome;
  private String mySavedHome;

  @BeforeEach
  void useTemporaryHome() throws IOException {
    // Kept so restoreHome can put the real home back; otherwise later tests in the same JVM would
    // read this test's directory.
    mySavedHome = System.getProperty("user.home");
    System.setProperty("user.home", myHome.toString());
    Files.createDirectories(myHome.resolve(".ssh"));
    // Host build supplies user deploy and port 2222, host noport supplies only user ops, and any
    // other host, such as unknown, has no entry.
    Files.writeString(myHome.resolve(".ssh/config"),
                      "Host build\n  User deploy\n  Port 2222\n\nHost noport\n  User ops\n", StandardCharsets.UTF_8);
  }

  @AfterEach
  void restoreHome() {
    System.setProperty("user.home", mySavedHome);
  }

  /**
   * The password is null in every credential here; only the key-pair cases pass a key file and a
   * passphrase.
   */
  private static RemoteCredentials credentials(AuthType type, String host, String user, int port, String keyFile, String passphrase) {
    return new RemoteCredentials() {
      @Override public String getHost() { return host; }
      @Override public int getPort() { return port; }
      @Override public String getUserName() { return user; }
      @Override public String getPassword() { return null; }
      @Override public String getPassphrase() { return passphrase; }
      @Override public String getPrivateKeyFile() { return keyFile; }
      @Override public AuthType getAuthType() { return type; }
    };
  }

  private static SessionConfig session(RemoteCredentials data) {
    // Every session here gets a 30-second timeout and no UserInfo; the cast selects the overload
    // that takes a UserInfo.
    return SshConnectionServiceUtil.remoteCredentialsToSessionConfig(data, 30, TimeUnit.SECONDS, (UserInfo)null);
  }

  @Test
  void userAndPortComeFromSettingsFirstThenFromTheOpenSshHostEntry() {
    // Neither user nor port is set, so both come from the build entry; the 30-second timeout reads
    // back as 30_000 milliseconds.
    SessionConfig fromConfig = session(credentials(AuthType.OPEN_SSH, "build", null, UNSPECIFIED, null, null));
    assertEquals("deploy", fromConfig.getUser());
    assertEquals(2222, fromConfig.getPort());
    assertEquals(30_000, fromConfig.getTimeoutInMillis());

    // When the settings give root and 22, these win over deploy and 2222 from the same host entry.
    SessionConfig fromSettings = session(credentials(AuthType.OPEN_SSH, "build", "root", 22, null, null));
    assertEquals("root", fromSettings.getUser());
    assertEquals(22, fromSettings.getPort());
  }

  @Test
  void missingUserOrPortIsAnErrorNamingWhereItWasLookedFor() {
    // With PASSWORD auth the OpenSSH config is not consulted even though build has a user there,
    // so the message names only the connection settings.
    assertEquals("User is not specified in connection settings",
                 assertThrows(IllegalStateException.class,
                              () -> session(credentials(AuthType.PASSWORD, "build", null, 22, null, null))).getMessage());
    assertEquals("User is neither specified in connection settings nor in OpenSSH client config",
                 assertThrows(IllegalStateException.class,
                              () -> session(credentials(AuthType.OPEN_SSH, "unknown", null, 22, null, null))).getMessage());
    // noport has a user but no port, so the user is found and the port check fails.
    assertEquals("Port is neither specified in connection settings nor in OpenSSH client config",
                 assertThrows(IllegalStateException.class,
                              () -> session(credentials(AuthType.OPEN_SSH, "noport", null, UNSPECIFIED, null, null))).getMessage());
    // KEY_PAIR also ignores the config: port -1 fails although build has port 2222.
    assertEquals("Port is not specified in connection settings",
                 assertThrows(IllegalStateException.class,
                              () -> session(credentials(AuthType.KEY_PAIR, "build", "root", UNSPECIFIED, "/keys/id", ""))).getMessage());
  }

  @Test
  void keyPairIdentityDropsAnEmptyPassphraseOnlyInTheSessionKeyPath() {
    SftpIdentityInfo[] identities = SshConnectionServiceUtil.getIdentities(credentials(AuthType.KEY_PAIR, "h", "u", 22, "/keys/id", ""));
    assertNotNull(identities);
    // On the getIdentities path an empty passphrase becomes null.
    assertNull(identities[0].getPassphrase());
    // No key file, or an auth type other than KEY_PAIR, yields no identity array at all.
    assertNull(SshConnectionServiceUtil.getIdentities(credentials(AuthType.KEY_PAIR, "h", "u", 22, null, "x")));
    assertNull(SshConnectionServiceUtil.getIdentities(credentials(AuthType.PASSWORD, "h", "u", 22, "/keys/id", "x")));

    SessionConfig session = session(credentials(AuthType.KEY_PAIR, "h", "u", 22, "/keys/id", ""));
    // On the session path the same empty passphrase is kept as a zero-length byte array rather
    // than null.
    assertArrayEquals(new byte[0], session.getIdentities()[0].getPassphrase());
    assertNull(session.getKnownHostsFile());
    assertNull(session(credentials(AuthType.KEY_PAIR, "h", "u", 22, null, "x")).getIdentities());
  }

  @Test
  void failedConnectionCheckIsReportedAsRemoteSdkException() {
    ConnectionBuilder builder = new ConnectionBuilder("localhost");
    RemoteSdkException background =
      assertThrows(RemoteSdkException.class, () -> RemoteSdkSessionUtil.checkConnectionInBackground(builder));
    // The message names the host that was tried.
    assertEquals("Error connecting to remote host localhost", background.getMessage());
    // Without a running progress the check goes through the modal task and rethrows its failure.
    assertThrows(RemoteSdkException.class, () -> RemoteSdkSessionUtil.checkConnection(builder, null));
  }
}
