package org.jetbrains.plugins.ruby.remote;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.ruby.sdk.RubySdkSystemAccessor;

/**
 * Access to the file system and processes of a remote Ruby SDK.
 */
final class RemoteRubySdkSystemAccessor implements RubySdkSystemAccessor {
  private final RubyRemoteSdkAdditionalData myData;

  RemoteRubySdkSystemAccessor(@NotNull RubyRemoteSdkAdditionalData data) {
    myData = data;
  }
}
