/*
 * Declares the operations on remote Ruby SDKs, such as adding and loading them, telling remote
 * paths apart, updating gems and helpers, and giving runners, transfers and system accessors.
 * These are left abstract for an implementation registered as an application service. Besides
 * getInstance, only isRemoteSdk(Sdk) and fullyLoadCredentials have bodies here.
 */
package org.jetbrains.plugins.ruby.remote;

import com.google.common.base.Function;
import com.intellij.execution.ExecutionException;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.projectRoots.SdkType;
import com.intellij.remote.RemoteConnectionCredentialsWrapper;
import com.intellij.remote.RemoteCredentials;
import com.intellij.remote.RemoteSdkAdditionalData;
import com.intellij.remote.RemoteSdkCredentials;
import com.intellij.remote.RemoteSdkCredentialsProducer;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.run.RubyRunner;
import org.jetbrains.plugins.ruby.ruby.sdk.RubySdkAdditionalData;
import org.jetbrains.plugins.ruby.ruby.sdk.RubySdkSystemAccessor;

import java.util.Collection;

/**
 * The manager of remote Ruby interpreters, an application service.
 */
public abstract class RubyRemoteInterpreterManager {
  public static @NotNull RubyRemoteInterpreterManager getInstance() {
    // Returns the application's single service instance; each call looks it up again and keeps no
    // cached copy.
    return ApplicationManager.getApplication().getService(RubyRemoteInterpreterManager.class);
  }

  public abstract @Nullable Sdk addRemoteSdk(@Nullable Project project, @NotNull Collection<Sdk> existingSdks, @NotNull SdkType[] allSdkTypes);

  public abstract @NotNull RubySdkAdditionalData loadRemote(@NotNull String path, @Nullable Sdk sdk, @Nullable Element additionalDataElement);

  public abstract boolean isEnabled();

  public abstract boolean isRemoteSdk(@Nullable String path);

  /**
   * A null SDK is not remote; otherwise the path overload decides, given the SDK's home path.
   */
  public boolean isRemoteSdk(@Nullable Sdk sdk) {
    return sdk != null && isRemoteSdk(sdk.getHomePath());
  }

  public abstract void updateGemsCopy(@NotNull Sdk sdk, @Nullable Module module);

  public abstract void updateHelpers(@NotNull Sdk sdk);

  public abstract @Nullable RemoteSdkCredentialsProducer<RemoteSdkCredentials> getRemoteSdkCredentialsProducer(
    @NotNull Function<RemoteCredentials, RemoteSdkCredentials> transformer,
    @NotNull RemoteConnectionCredentialsWrapper connectionCredentialsWrapper);

  /**
   * Empty by default, so calling it has no effect unless a subclass overrides it.
   */
  public void fullyLoadCredentials(@NotNull RemoteSdkAdditionalData<?> data) {
  }

  public abstract @NotNull RubyRunner getRunner(@NotNull RubyRemoteSdkAdditionalData additionalData, @Nullable Module module);

  /**
   * Both checked exceptions reach the caller, so code that asks for a transfer must handle
   * ExecutionException and InterruptedException.
   */
  public abstract @NotNull RubyRemoteTransfer getRemoteTransfer(@Nullable Project project,
                                                                @NotNull RubyRemoteSdkAdditionalData sdkAdditionalData)
    throws ExecutionException, InterruptedException;

  public abstract @NotNull RubySdkSystemAccessor getRubySdkSystemAccessor(@NotNull RubyRemoteSdkAdditionalData data);
}
