// Stand-in for the host: a generator of new web projects with its wizard peer.
package com.intellij.platform;

import com.intellij.ide.util.projectWizard.SettingsStep;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.vfs.VirtualFile;
import javax.swing.Icon;
import javax.swing.JComponent;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class WebProjectGenerator<T> {
  /**
   * This stub gives an empty name, while in IntelliJ getName is abstract and each generator
   * supplies its own.
   */
  public @Nls @NotNull String getName() {
    return "";
  }

  public @Nullable String getDescription() {
    return null;
  }

  public @Nullable Icon getIcon() {
    return null;
  }

  public abstract void generateProject(@NotNull Project project, @NotNull VirtualFile baseDir, @NotNull T settings, @NotNull Module module);

  public abstract @NotNull GeneratorPeer<T> createPeer();

  public interface GeneratorPeer<T> {
    @NotNull JComponent getComponent();

    void buildUI(@NotNull SettingsStep settingsStep);

    @NotNull T getSettings();

    @Nullable ValidationInfo validate();

    boolean isBackgroundJobRunning();

    void addSettingsStateListener(@NotNull SettingsStateListener listener);
  }

  public interface SettingsStateListener {
    void stateChanged(boolean validSettings);
  }
}
