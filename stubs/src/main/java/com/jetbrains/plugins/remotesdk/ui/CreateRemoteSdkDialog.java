// Stand-in for the host: the remote SDK plug-in's dialog that adds a remote interpreter (none is shown here).
package com.jetbrains.plugins.remotesdk.ui;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.ui.DialogWrapper;
import com.jetbrains.plugins.remotesdk.RemoteSdkFactoryImpl;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;

public abstract class CreateRemoteSdkDialog<T> extends DialogWrapper {
  protected final @Nullable Project myProject;
  protected final @NotNull Collection<Sdk> myExistingSdks;
  private RemoteSdkFactoryImpl<T> mySdkFactory;

  protected CreateRemoteSdkDialog(@Nullable Project project, @NotNull Collection<Sdk> existingSdks) {
    super(project);
    myProject = project;
    myExistingSdks = existingSdks;
  }

  protected abstract @NotNull RemoteSdkFactoryImpl<T> createRemoteSdkFactory();

  protected abstract @NotNull CreateRemoteSdkForm<T> createRemoteSdkForm();

  protected abstract boolean isModified(@NotNull T oldData, @NotNull T newData);

  protected abstract @NotNull String getDefaultHelpersPath();

  protected boolean validateRemoteSdkData(T data) {
    return true;
  }

  protected void validationFailed(@NotNull String message, boolean showDialog) {
  }

  protected @NotNull RemoteSdkFactoryImpl<T> getSdkFactory() {
    if (mySdkFactory == null) mySdkFactory = createRemoteSdkFactory();
    return mySdkFactory;
  }

  /** The SDK the dialog created (none here). */
  public @Nullable Sdk getSdk() {
    return null;
  }
}
