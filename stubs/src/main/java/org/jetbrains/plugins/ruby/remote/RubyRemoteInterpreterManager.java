// Stand-in for the host: the Ruby engine's manager of remote interpreters (no remote plug-in answers here).
package org.jetbrains.plugins.ruby.remote;

import com.intellij.openapi.module.Module;
import com.intellij.remote.RemoteConnectionCredentialsWrapper;
import com.intellij.remote.RemoteCredentials;
import com.intellij.remote.RemoteSdkAdditionalData;
import com.intellij.remote.RemoteSdkCredentials;
import com.intellij.remote.RemoteSdkCredentialsProducer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.run.RubyRunner;
import org.jetbrains.plugins.ruby.ruby.sdk.RubySdkAdditionalData;
import org.jetbrains.plugins.ruby.ruby.sdk.RubySdkSystemAccessor;

import java.util.function.Function;

public class RubyRemoteInterpreterManager {
  private static final RubyRemoteInterpreterManager ourInstance = new RubyRemoteInterpreterManager();

  public static @NotNull RubyRemoteInterpreterManager getInstance() {
    // An application service in the host.
    RubyRemoteInterpreterManager service =
      com.intellij.openapi.application.ApplicationManager.getApplication().getService(RubyRemoteInterpreterManager.class);
    return service != null ? service : ourInstance;
  }

  public @NotNull RubyRunner getRunner(@NotNull RubySdkAdditionalData data, @Nullable Module module) {
    return new RubyRunner() { };
  }

  public @NotNull RubySdkSystemAccessor getRubySdkSystemAccessor(@NotNull RubySdkAdditionalData data) {
    return new RubySdkSystemAccessor() { };
  }

  public @Nullable RemoteSdkCredentialsProducer<RemoteSdkCredentials> getRemoteSdkCredentialsProducer(
    @NotNull Function<RemoteCredentials, RemoteSdkCredentials> credentialsTransformer,
    @NotNull RemoteConnectionCredentialsWrapper credentialsWrapper) {
    return null;
  }

  public void fullyLoadCredentials(@NotNull RemoteSdkAdditionalData<?> data) {
  }
}
