// Stand-in for the host: the remote SDK plug-in's producer of an SDK's credentials from its connection (no connection answers here).
package com.jetbrains.plugins.remotesdk;

import com.intellij.remote.RemoteConnectionCredentialsWrapper;
import com.intellij.remote.RemoteCredentials;
import com.intellij.remote.RemoteSdkCredentials;
import com.intellij.remote.RemoteSdkCredentialsProducer;
import com.intellij.util.Consumer;
import org.jetbrains.annotations.NotNull;

import com.google.common.base.Function;

public class RemoteSdkCredentialsProducerImpl implements RemoteSdkCredentialsProducer<RemoteSdkCredentials> {
  private final RemoteConnectionCredentialsWrapper myCredentialsWrapper;

  public RemoteSdkCredentialsProducerImpl(@NotNull Function<RemoteCredentials, RemoteSdkCredentials> credentialsTransformer,
                                          @NotNull RemoteConnectionCredentialsWrapper credentialsWrapper,
                                          boolean useCache) {
    myCredentialsWrapper = credentialsWrapper;
  }

  @Override
  public RemoteSdkCredentials getRemoteSdkCredentials() {
    return null;
  }

  @Override
  public RemoteSdkCredentials getRemoteSdkCredentials(boolean allowSynchronousInteraction) {
    return null;
  }

  /**
   * The consumer is never called in this stub, unlike the host's producer, which hands it the
   * credentials it produces.
   */
  @Override
  public void produceRemoteSdkCredentials(boolean allowSynchronousInteraction, Consumer<? super RemoteSdkCredentials> consumer) {
  }

  @Override
  public void produceRemoteSdkCredentials(Consumer<? super RemoteSdkCredentials> consumer) {
  }

  @Override
  public Object getRemoteSdkDataKey() {
    return myCredentialsWrapper;
  }
}
