// Stand-in for the host: shows and edits the path mappings of one remote server.
package com.jetbrains.plugins.remotesdk.ui;

import com.intellij.openapi.project.Project;
import com.intellij.remote.RemoteSdkAdditionalData;
import com.intellij.util.Consumer;
import org.jetbrains.annotations.Nullable;

public abstract class RemoteMappingsHolder {
  protected RemoteMappingsHolder(Project project, String prefix, Consumer<String> errorConsumer) {
  }

  protected abstract void setToolTipText(String toolTipText);

  protected abstract void updatePresentation(@Nullable String text);

  protected abstract String getPresentation();

  protected abstract void setVisible(boolean visible);

  protected abstract void setEnabled(boolean enabled);

  public void updateServerId(String serverId, RemoteSdkAdditionalData<?> data) {
    updatePresentation(null);
    setVisible(true);
    setEnabled(true);
  }

  public void clearAndShowDisabled(@Nullable String text, @Nullable String toolTipText) {
    updatePresentation(text);
    setEnabled(false);
  }

  public void editPathMappings() {
  }
}
