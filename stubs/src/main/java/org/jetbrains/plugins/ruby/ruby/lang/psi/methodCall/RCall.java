// Stand-in for the host: a Ruby method call.
package org.jetbrains.plugins.ruby.ruby.lang.psi.methodCall;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RPossibleCall;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RPsiElement;
import org.jetbrains.plugins.ruby.ruby.lang.psi.expressions.RListOfExpressions;

import java.util.List;

/**
 * A method call's command name, call type, argument elements and evaluated argument strings.
 */
public interface RCall extends RPossibleCall {
  @NotNull String getCommand();

  @Nullable RubyCallType getCallType();

  @NotNull List<RPsiElement> getArguments();

  @Nullable RListOfExpressions getCallArguments();

  @NotNull List<String> getEvaluatedCallArguments();
}
