package com.intellij.lang.puppet.ide.project;

import com.intellij.openapi.projectRoots.Sdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the Puppet module wizard collects: the Ruby SDK, the user and module names that make up the
 * full module name, and the version of the puppet gem in that SDK.
 */
public class PuppetProjectGeneratorSettings {
  private final List<Consumer<Sdk>> mySdkChangeListeners = new CopyOnWriteArrayList<>();
  private Sdk mySdk;
  private String myPuppetVersion;
  @NotNull private String myUsername = "";
  @NotNull private String myModuleName = "";

  @Nullable
  public Sdk getEffectiveSdk() {
    return mySdk;
  }

  public void setSdk(@Nullable Sdk sdk) {
    mySdk = sdk;
    for (Consumer<Sdk> listener : mySdkChangeListeners) {
      listener.accept(sdk);
    }
  }

  public void addSdkChangeListener(@NotNull Consumer<Sdk> listener) {
    mySdkChangeListeners.add(listener);
  }

  /**
   * The version of the puppet gem in the SDK; null while it is not known to be installed.
   */
  @Nullable
  public String getPuppetVersion() {
    return myPuppetVersion;
  }

  @NotNull
  public String getUsername() {
    return myUsername;
  }

  public void setUsername(@NotNull String username) {
    myUsername = username;
  }

  @NotNull
  public String getModuleName() {
    return myModuleName;
  }

  public void setModuleName(@NotNull String moduleName) {
    myModuleName = moduleName;
  }

  /**
   * The name `puppet module generate` takes: user, a hyphen, then module, e.g. "team1-ntp".
   */
  @NotNull
  public String getFullQualifiedName() {
    return myUsername + "-" + myModuleName;
  }
}
