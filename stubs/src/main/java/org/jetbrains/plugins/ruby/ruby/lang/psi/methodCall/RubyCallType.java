// Stand-in for the host: the Ruby plug-in's kind of a method call known by its name (require, attr_reader, ...).
package org.jetbrains.plugins.ruby.ruby.lang.psi.methodCall;

import com.intellij.psi.stubs.IndexSink;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RPsiElement;
import org.jetbrains.plugins.ruby.ruby.lang.psi.stubs.calls.RPossibleCallStub;

public class RubyCallType {
  private final String myCommandName;
  private final boolean myIndexed;

  public RubyCallType(@NotNull String commandName, boolean indexed) {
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
