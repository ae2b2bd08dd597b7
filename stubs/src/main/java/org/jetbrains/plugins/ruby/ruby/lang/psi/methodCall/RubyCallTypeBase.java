// Stand-in for the host: the members of the Ruby plug-in's call types. They stand outside the generic RubyCallType,
// so that a raw subclass (extends RubyCallType) sees them as written and overrides them.
package org.jetbrains.plugins.ruby.ruby.lang.psi.methodCall;

import com.intellij.psi.stubs.IndexSink;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RPsiElement;
import org.jetbrains.plugins.ruby.ruby.lang.psi.stubs.calls.RPossibleCallStub;

public class RubyCallTypeBase {
  private final String myCommandName;
  private final boolean myIndexed;

  public RubyCallTypeBase(@NotNull String commandName, boolean indexed) {
    myCommandName = commandName;
    myIndexed = indexed;
  }

  public @NotNull String getCommandName() {
    return myCommandName;
  }

  public void indexStub(RPossibleCallStub<? extends RCall> stub, IndexSink sink) {
  }

  public boolean isNeedEvaluatedArguments() {
    return false;
  }

  public @Nullable String evaluateArgument(@NotNull RPsiElement element) {
    return element.getText();
  }
}
