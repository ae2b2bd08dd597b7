// Stand-in for the host: the Ruby plug-in's module builder, which follows the SDK chosen in the wizard.
package org.jetbrains.plugins.ruby.ruby.module.wizard;

import com.intellij.ide.util.projectWizard.ModuleBuilder;
import com.intellij.openapi.projectRoots.Sdk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RubyModuleBuilder extends ModuleBuilder {
  private final List<Runnable> mySdkChangedListeners = new CopyOnWriteArrayList<>();
  private Sdk mySdk;

  public void addSdkChangedListener(@NotNull Runnable listener) {
    mySdkChangedListeners.add(listener);
  }

  public @Nullable Sdk getEffectiveSdk() {
    return mySdk;
  }

  @Override
  public String getPresentableName() {
    return "Ruby";
  }
}
