/*
 * Adds the project's node_modules/.bin folder to the PATH of local terminal sessions. It does this
 * only when the project base directory holds a node_modules folder or a package.json, and only
 * when a per-application setting allows it. The same base-directory check decides both whether
 * PATH is changed and whether the settings page shows a checkbox for it. The flag lives in a
 * persistent service that the checkbox configurable reads and writes, and it starts enabled.
 */
package com.intellij.javascript.terminal;

import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.RoamingType;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.UnnamedConfigurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.terminal.LocalTerminalCustomizer;

public class NodeModulesEnvTerminalCustomizer extends LocalTerminalCustomizer {

  private static final String PATH_ENV_NAME = "PATH";

  @Override
  public String[] customizeCommandAndEnvironment(Project project, String[] command, Map<String, String> envs) {
    // A null root (no project, no base dir, or neither marker present) leaves the environment
    // untouched; either way the call still goes on to the superclass.
    VirtualFile root = getNodeModulesRoot(project);
    if (root != null && TerminalSettings.getInstance().isNodeModulesBinAdded()) {
      File nodeModulesBinFolder = new File(VfsUtilCore.virtualToIoFile(root), "node_modules" + File.separator + ".bin");
      String oldPath = envs.get(PATH_ENV_NAME);
      // The folder is prepended, so binaries installed by the project win over global ones of the
      // same name; e.g. base /work/app and PATH /usr/bin give /work/app/node_modules/.bin:/usr/bin
      // on Unix.
      envs.put(PATH_ENV_NAME, nodeModulesBinFolder.getPath() + File.pathSeparator + oldPath);
    }
    return super.customizeCommandAndEnvironment(project, command, envs);
  }

  @Nullable
  private static VirtualFile getNodeModulesRoot(@Nullable Project project) {
    VirtualFile root = project != null ? project.getBaseDir() : null;
    // Only the base directory itself is checked, not its subfolders, and one marker, node_modules
    // or package.json, is enough.
    if (root != null && (NodeModuleUtil.findChildNodeModulesDir(root) != null ||
                         PackageJsonUtil.findChildPackageJsonFile(root) != null)) {
      return root;
    }
    return null;
  }

  @Nullable
  @Override
  public UnnamedConfigurable getConfigurable(Project project) {
    VirtualFile root = getNodeModulesRoot(project);
    // No checkbox is offered for projects that would never get the PATH change.
    return root != null ? new NodeModulesBinConfigurable() : null;
  }

  /**
   * Stored in other.xml with roaming disabled, so the choice stays on this machine.
   */
  @State(name = "NodeModulesEnvTerminalCustomizer", storages = @Storage(file = "other.xml", roamingType = RoamingType.DISABLED))
  private static class TerminalSettings implements PersistentStateComponent<TerminalSettings.SettingsState> {

    private SettingsState myState = new SettingsState();

    private boolean isNodeModulesBinAdded() {
      return myState.myAddNodeModulesBin;
    }

    private void setNodeModulesBinAdded(boolean value) {
      myState.myAddNodeModulesBin = value;
    }

    @Nullable
    @Override
    public SettingsState getState() {
      return myState;
    }

    @Override
    public void loadState(@NotNull SettingsState state) {
      myState = state;
    }

    @NotNull
    private static TerminalSettings getInstance() {
      return ServiceManager.getService(TerminalSettings.class);
    }

    public static class SettingsState {
      /**
       * Defaults to true, so PATH is extended until the user clears the checkbox.
       */
      public boolean myAddNodeModulesBin = true;
    }
  }

  private static class NodeModulesBinConfigurable implements UnnamedConfigurable {

    private final JCheckBox myCheckbox;
    private final TerminalSettings mySettings;

    NodeModulesBinConfigurable() {
      myCheckbox = new JCheckBox("Add 'node_modules/.bin' from the project root to " + (SystemInfo.isWindows ? "%PATH%" : "$PATH"));
      mySettings = TerminalSettings.getInstance();
    }

    @Nullable
    @Override
    public JComponent createComponent() {
      return myCheckbox;
    }

    @Override
    public boolean isModified() {
      // Compares the stored flag with the checkbox; apply writes the checkbox state into the
      // settings, and reset copies the stored flag back into the checkbox.
      return mySettings.isNodeModulesBinAdded() != myCheckbox.isSelected();
    }

    @Override
    public void apply() throws ConfigurationException {
      mySettings.setNodeModulesBinAdded(myCheckbox.isSelected());
    }

    @Override
    public void reset() {
      myCheckbox.setSelected(mySettings.isNodeModulesBinAdded());
    }
  }
}
