// Stand-in for the host: the remote SDK plug-in's base of a language's remote SDK factory (creates no SDK here).
package com.jetbrains.plugins.remotesdk;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.projectRoots.SdkType;
import com.intellij.remote.RemoteSdkException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.awt.Component;

public abstract class RemoteSdkFactoryImpl<T> {
  protected abstract @NotNull SdkType getSdkType(@NotNull T data);

  protected abstract @NotNull String getInterpreterName(@NotNull T data, @Nullable String version) throws RemoteSdkException;

  protected abstract @Nullable String getInterpreterVersion(Project project, @NotNull T data) throws RemoteSdkException;

  public void initSdk(@NotNull Sdk sdk, @Nullable Project project, @Nullable Component ownerComponent) {
  }
}
