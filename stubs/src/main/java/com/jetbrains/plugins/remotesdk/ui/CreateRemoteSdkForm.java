// Stand-in for the host: the remote SDK plug-in's form of the add-remote-interpreter dialog.
package com.jetbrains.plugins.remotesdk.ui;

import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.remote.ext.CredentialsLanguageContribution;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JTextField;
import java.util.List;

public abstract class CreateRemoteSdkForm<T> {
  /** Gives the form its texts from the language's message bundle. */
  public interface BundleAccessor {
    @NotNull String message(@NotNull String key, Object... params);
  }

  protected final JTextField myInterpreterPathField = new JTextField();

  protected CreateRemoteSdkForm(@NotNull CreateRemoteSdkDialog<T> dialog, @NotNull BundleAccessor bundleAccessor) {
  }

  protected abstract @NotNull List<CredentialsLanguageContribution> getContributions();

  protected abstract @NotNull T doCreateSdkData(@NotNull String interpreterPath);

  public @Nullable ValidationInfo validateRemoteInterpreter() {
    return null;
  }

  public @NotNull String getInterpreterPath() {
    return myInterpreterPathField.getText();
  }
}
