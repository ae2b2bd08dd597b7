package org.jetbrains.plugins.ruby.remote;

import com.intellij.openapi.projectRoots.impl.ProjectJdkImpl;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The remote interpreter manager as the application service the descriptor registers. */
class RubyRemoteInterpreterManagerImplTest {
  @Test
  void remoteSdkDataNoConfiguratorClaimsRunsAndTransfersOverSsh() throws Exception {
    RubyRemoteInterpreterManager manager = RubyRemoteInterpreterManager.getInstance();
    assertInstanceOf(RubyRemoteInterpreterManagerImpl.class, manager);

    RubyRemoteSdkAdditionalData data = RubyRemoteSdkAdditionalData.create("/usr/bin/ruby");
    // the SDK data asks the manager for its runner and its system accessor
    assertInstanceOf(RemoteRunner.class, data.getRunner(null));
    assertInstanceOf(RemoteRubySdkSystemAccessor.class, data.getSdkSystemAccessor());
    assertInstanceOf(RubySshRemoteTransfer.class, manager.getRemoteTransfer(null, data));
    // the Docker configurator the descriptor registers leaves SDKs of other connections alone
    RubyRemoteSdkConfigurator docker = RubyRemoteSdkConfigurator.EP_NAME.findExtensionOrFail(
      com.intellij.docker.remote.ruby.RubyDockerRemoteSdkConfigurator.class);
    assertFalse(docker.supports(data));
  }

  @Test
  void localSdkGetsNoGemsCopyNorHelpers() {
    RubyRemoteInterpreterManager manager = RubyRemoteInterpreterManager.getInstance();
    ProjectJdkImpl local = new ProjectJdkImpl("ruby");
    local.setHomePath("/usr/bin/ruby");
    assertFalse(manager.isRemoteSdk(local));
    // a local SDK has no remote data: neither call reaches the data cast
    assertDoesNotThrow(() -> manager.updateGemsCopy(local, null));
    assertDoesNotThrow(() -> manager.updateHelpers(local));
  }
}
