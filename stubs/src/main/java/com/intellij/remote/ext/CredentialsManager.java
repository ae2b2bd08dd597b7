// Stand-in for the host: loads and upgrades stored remote credentials (nothing stored here).
package com.intellij.remote.ext;

import com.intellij.openapi.project.Project;
import com.intellij.remote.RemoteSdkAdditionalData;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CredentialsManager {
  private static final CredentialsManager ourInstance = new CredentialsManager();

  public static @NotNull CredentialsManager getInstance() {
    return ourInstance;
  }

  /**
   * loadCredentials and updateOutdatedSdk do nothing in this stub; in the platform, loading reads
   * the stored connection credentials from the element into the SDK data.
   */
  public void loadCredentials(@Nullable String interpreterPath, @Nullable Element element, @NotNull RemoteSdkAdditionalData<?> data) {
  }

  public static void updateOutdatedSdk(@NotNull RemoteSdkAdditionalData<?> data, @Nullable Project project) {
  }
}
