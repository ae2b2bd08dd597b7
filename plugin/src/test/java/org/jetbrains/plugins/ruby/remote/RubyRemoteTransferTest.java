/*
 * Tests two parts of remote Ruby over SSH: where helper files are uploaded and which port tunnels
 * a remote process opens. Credentials answers the helpers path and records the version-checked
 * flag, so the transfer config can be seen passing calls through or, with no credentials, falling
 * back to fixed answers. Process is an SSH process that records tunnel requests and otherwise
 * returns empty streams and exit code zero. The handler built over it is expected to open local
 * tunnels, including one to a free local port for a remote server.
 */
package org.jetbrains.plugins.ruby.remote;

import com.intellij.remote.RemoteSdkCredentials;
import com.intellij.util.PathMappingSettings;
import com.jetbrains.plugins.remotesdk.CredentialsDeployable;
import com.jetbrains.plugins.remotesdk.transport.JschProcess;
import org.jetbrains.plugins.ruby.ruby.run.PortForwarding;
import org.junit.jupiter.api.Test;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Remote (SSH) Ruby: helper uploads follow the SDK's credentials, and processes open port tunnels. */
class RubyRemoteTransferTest {
  /**
   * Answers a fixed helpers path and keeps the version-checked flag in a field the test can read.
   */
  private static final class Credentials implements RemoteSdkCredentials {
    boolean checked;

    @Override
    public String getHelpersPath() {
      return "/opt/ruby_helpers";
    }

    @Override
    public boolean isHelpersVersionChecked() {
      return checked;
    }

    @Override
    public void setHelpersVersionChecked(boolean helpersVersionChecked) {
      checked = helpersVersionChecked;
    }
  }

  @Test
  void helpersGoWhereTheCredentialsSay() {
    Credentials credentials = new Credentials();
    RubyHelpersTransferConfig config = new RubyHelpersTransferConfig(credentials);
    assertEquals("/opt/ruby_helpers", config.getHelpersPath());
    assertFalse(config.isHelpersVersionChecked());
    config.setHelpersVersionChecked(true);
    // The config writes the flag through to the credentials it wraps.
    assertTrue(credentials.checked);

    RubyHelpersTransferConfig none = new RubyHelpersTransferConfig(null);
    assertEquals("", none.getHelpersPath());
    // With null credentials the config reports an empty helpers path and counts the version as
    // already checked.
    assertTrue(none.isHelpersVersionChecked());
    none.setHelpersVersionChecked(false);
    // Building a transfer config from a config with no credentials is expected not to throw.
    none.createFileTransferConfig(new CredentialsDeployable(credentials));
  }

  @Test
  void gemFoldersAreDownloadedToTheirLocalCopies() {
    PathMappingSettings helpers = RubySshRemoteTransfer.getHelpersMappings(new Credentials());
    for (PathMappingSettings.PathMapping mapping : helpers.getPathMappings()) {
      // Every helper mapping has the remote root "/opt/ruby_helpers/rb", under the path the
      // credentials report.
      assertEquals("/opt/ruby_helpers/rb", mapping.getRemoteRoot());
    }
    // One mapping per helper path.
    assertEquals(RubySshRemoteTransfer.getHelpersPaths().size(), helpers.getPathMappings().size());
  }

  /** Records the tunnels the handler asks the SSH process for. */
  private static final class Process extends JschProcess {
    /**
     * Each tunnel request as text, in order, for example "local 5678 <- 1234".
     */
    final List<String> calls = new ArrayList<>();

    @Override
    public void addLocalTunnel(int localPort, int remotePort) {
      calls.add("local " + localPort + " <- " + remotePort);
    }

    @Override
    public void addRemoteTunnel(int remotePort, String host, int localPort) {
      calls.add("remote " + remotePort + " -> " + host + ":" + localPort);
    }

    @Override
    public OutputStream getOutputStream() {
      // Empty streams and a zero exit status let the handler be built without a real SSH
      // connection.
      return OutputStream.nullOutputStream();
    }

    @Override
    public InputStream getInputStream() {
      return InputStream.nullInputStream();
    }

    @Override
    public InputStream getErrorStream() {
      return InputStream.nullInputStream();
    }

    @Override
    public int waitFor() {
      return 0;
    }

    @Override
    public int exitValue() {
      return 0;
    }

    @Override
    public void destroy() {
    }
  }

  @Test
  void aRemoteServerPortIsTunnelledToAFreeLocalPort() throws Exception {
    Process process = new Process();
    RubyRemoteProcessHandler handler = new RubyRemoteProcessHandler(process, "ruby -e 'puts 1'");
    assertEquals("ruby -e 'puts 1'", handler.getCommandLine());

    // A remote-to-local forwarding of 1234 to 5678 is expected to become one local tunnel from
    // local port 5678 to remote port 1234.
    handler.addTunnel(PortForwarding.remoteToLocal("127.0.0.1", 1234, 5678));
    // The handler picks the local port itself; the test only requires it to be positive and to
    // appear in the second tunnel call.
    int localPort = handler.addTunnelForRemoteServer(26162);
    assertTrue(localPort > 0);
    assertEquals(List.of("local 5678 <- 1234", "local " + localPort + " <- 26162"), process.calls);
  }
}
