// Stand-in for the host: the Ruby plug-in's condition that preselects a Rails generator in the New menu.
package org.jetbrains.plugins.ruby.rails.projectView_old.v2;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.util.Condition;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public class PreselectGeneratorCondition implements Condition<AnAction> {
  private final List<String> myGenerators;

  public PreselectGeneratorCondition(@NotNull String @NotNull ... generators) {
    myGenerators = List.of(generators);
  }

  @Override
  public boolean value(AnAction action) {
    return false;
  }
}
