// Stand-in for the host: the Ruby engine's context for running a gem's script (runs nothing here).
package org.jetbrains.plugins.ruby.gem;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionMode;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.projectRoots.Sdk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public class RubyGemExecutionContext {
  private final String myGemName;
  private final Sdk mySdk;
  private ExecutionMode myExecutionMode;
  private List<String> myArguments = new ArrayList<>();

  public RubyGemExecutionContext(@NotNull String gemName, @Nullable Sdk sdk) {
    myGemName = gemName;
    mySdk = sdk;
  }

  public RubyGemExecutionContext(@NotNull RubyGemExecutionContext other) {
    myGemName = other.myGemName;
    mySdk = other.mySdk;
    myExecutionMode = other.myExecutionMode;
    myArguments = new ArrayList<>(other.myArguments);
  }

  public @NotNull String getGemName() {
    return myGemName;
  }

  public @Nullable Sdk getRubySdk() {
    return mySdk;
  }

  public @NotNull RubyGemExecutionContext withExecutionMode(@NotNull ExecutionMode mode) {
    myExecutionMode = mode;
    return this;
  }

  public @NotNull RubyGemExecutionContext withArguments(@NotNull List<String> arguments) {
    myArguments = new ArrayList<>(arguments);
    return this;
  }

  public @Nullable ProcessOutput executeScript() throws ExecutionException {
    return null;
  }

  public static @Nullable String getScriptPath(@Nullable Sdk sdk, @Nullable com.intellij.openapi.module.Module module,
                                               @NotNull String gemName, @NotNull String scriptName) {
    return null;
  }
}
