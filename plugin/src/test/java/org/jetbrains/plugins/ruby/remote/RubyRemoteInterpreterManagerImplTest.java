package org.jetbrains.plugins.ruby.remote;

import com.intellij.openapi.projectRoots.impl.ProjectJdkImpl;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The remote interpreter manager as the application service the descriptor registers. */
class RubyRemoteInterpreterManagerImplTest {
  @Test
  void withoutConfiguratorsRemoteSdkDataRunsAndTransfersOverSsh() throws Exception {
    RubyRemoteInterpreterManager manager = RubyRemoteInterpreterManager.getInstance();
    assertInstanceOf(RubyRemoteInterpreterManagerImpl.class, manager);

    RubyRemoteSdkAdditionalData data = RubyRemoteSdkAdditionalData.create("/usr/bin/ruby");
    // the SDK data asks the manager for its runner and its system accessor
    assertInstanceOf(RemoteRunner.class, data.getRunner(null));
    assertInstanceOf(RemoteRubySdkSystemAccessor.class, data.getSdkSystemAccessor());
    assertInstanceOf(RubySshRemoteTransfer.class, manager.getRemoteTransfer(null, data));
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
