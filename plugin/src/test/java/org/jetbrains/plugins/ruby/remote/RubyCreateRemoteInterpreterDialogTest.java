/*
 * Tests the dialog that adds a remote Ruby interpreter. It expects the dialog to reject new data
 * equal to the data of an existing remote Ruby SDK, and to ignore SDKs that have no remote data.
 * The sdk helper gives a name and additional data, which is all the check reads here.
 */
package org.jetbrains.plugins.ruby.remote;

import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.projectRoots.SdkAdditionalData;
import com.intellij.openapi.projectRoots.SdkType;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The add-remote-interpreter dialog: it refuses data equal to an existing remote Ruby SDK's. */
class RubyCreateRemoteInterpreterDialogTest {
  /**
   * Only the name and additional data are answered; a null data argument stands for a local SDK.
   */
  private static Sdk sdk(String name, SdkAdditionalData data) {
    return new Sdk() {
      @Override
      public @NotNull String getName() {
        return name;
      }

      @Override
      public SdkAdditionalData getSdkAdditionalData() {
        return data;
      }
    };
  }

  @Test
  void sameInterpreterAsAnExistingRemoteSdkIsRejected() {
    RubyRemoteSdkAdditionalData existing = RubyRemoteSdkAdditionalData.create("/usr/bin/ruby");
    RubyCreateRemoteInterpreterDialog dialog =
      new RubyCreateRemoteInterpreterDialog(null, List.of(sdk("remote", existing)), new SdkType[0]);
    // New data for the same interpreter path is expected to count as equal to the existing SDK's,
    // so validation fails.
    assertFalse(dialog.validateRemoteSdkData(RubyRemoteSdkAdditionalData.create("/usr/bin/ruby")));

    // only remote Ruby SDKs are compared
    RubyCreateRemoteInterpreterDialog onlyLocal =
      new RubyCreateRemoteInterpreterDialog(null, List.of(sdk("local", null)), new SdkType[0]);
    // The local SDK's data is null and not remote, so the same interpreter path passes validation.
    assertTrue(onlyLocal.validateRemoteSdkData(RubyRemoteSdkAdditionalData.create("/usr/bin/ruby")));
  }
}
