// Stand-in for the host: produces a remote SDK's credentials (maybe asking the user).
package com.intellij.remote;

import com.intellij.execution.ExecutionException;
import com.intellij.util.Consumer;

public interface RemoteSdkCredentialsProducer<T extends RemoteSdkCredentials> {
  T getRemoteSdkCredentials() throws InterruptedException, ExecutionException;

  T getRemoteSdkCredentials(boolean allowSynchronousInteraction) throws InterruptedException, ExecutionException;

  void produceRemoteSdkCredentials(boolean allowSynchronousInteraction, Consumer<? super T> consumer);

  void produceRemoteSdkCredentials(Consumer<? super T> consumer);

  Object getRemoteSdkDataKey();
}
