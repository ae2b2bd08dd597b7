/*
 * Builds minimal Ruby PSI objects for step definitions out of plain strings, for tests that run
 * without a parser. regexp wraps literal text, call wraps a command and its arguments, and doBlock
 * attaches a code block with named variables to a call. callIn gives a call a parent, so a call
 * can sit inside its own do block; code that walks from a call up to its block then finds the
 * variables.
 */
package org.jetbrains.plugins.ruby.cucumber;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.cucumber.ruby.RubyCucumberCallType;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RPossibleCall;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RPsiElement;
import org.jetbrains.plugins.ruby.ruby.lang.psi.basicTypes.stringLiterals.RRegexpLiteral;
import org.jetbrains.plugins.ruby.ruby.lang.psi.expressions.RListOfExpressions;
import org.jetbrains.plugins.ruby.ruby.lang.psi.iterators.RBlockVariables;
import org.jetbrains.plugins.ruby.ruby.lang.psi.iterators.RCodeBlock;
import org.jetbrains.plugins.ruby.ruby.lang.psi.iterators.RDoBlockCall;
import org.jetbrains.plugins.ruby.ruby.lang.psi.methodCall.RCall;
import org.jetbrains.plugins.ruby.ruby.lang.psi.methodCall.RubyCallType;
import org.jetbrains.plugins.ruby.ruby.lang.psi.variables.RIdentifier;

import java.util.ArrayList;
import java.util.List;

/** Ruby step definitions written out as PSI: {@code Given /^...$/ do |a, b| ... end}. */
public final class CucumberRubyFakes {
  /**
   * Holds only static factories and is never instantiated.
   */
  private CucumberRubyFakes() {
  }

  public static RRegexpLiteral regexp(String text) {
    return new RRegexpLiteral() {
      @Override
      public @NotNull String getContent() {
        // Content is the text between the first character and the last slash, so flags after the
        // closing slash are dropped: /^x$/i gives ^x$. Text with no slash makes substring throw.
        return text.substring(1, text.lastIndexOf('/'));
      }

      @Override
      public String getText() {
        return text;
      }
    };
  }

  public static RCall call(String command, RPsiElement... arguments) {
    // Only the command puts gets a plain Ruby call type; every other command, whatever the word,
    // gets a Cucumber call type, so tests choose the kind of call by the command text.
    RubyCallType type = command.equals("puts") ? new RubyCallType(command, false) : new RubyCucumberCallType(command);
    return new RCall() {
      @Override
      public @NotNull String getCommand() {
        return command;
      }

      @Override
      public RubyCallType getCallType() {
        return type;
      }

      @Override
      public @NotNull List<RPsiElement> getArguments() {
        // List.of copies the varargs array and rejects null elements.
        return List.of(arguments);
      }

      @Override
      public RListOfExpressions getCallArguments() {
        // No argument-list node exists; readers must use getArguments or getEvaluatedCallArguments
        // instead.
        return null;
      }

      @Override
      public @NotNull List<String> getEvaluatedCallArguments() {
        List<String> result = new ArrayList<>();
        // Each argument is turned into a string by the call type chosen above, in argument order.
        for (RPsiElement argument : arguments) result.add(type.evaluateArgument(argument));
        return result;
      }

      @Override
      public String getText() {
        StringBuilder text = new StringBuilder(command);
        // Gives text such as Given /^done$/: the command, then each argument's text after a single
        // space.
        for (RPsiElement argument : arguments) text.append(' ').append(argument.getText());
        return text.toString();
      }
    };
  }

  /** A do-block call; variables null means a block without |...|. */
  public static RDoBlockCall doBlock(RCall call, String... variables) {
    // A call with an empty varargs list gives a block whose variable list exists but is empty;
    // only an explicit null cast reaches the no-bars branch. The identifiers are rebuilt on every
    // call of the lambda.
    RBlockVariables blockVariables = variables == null ? null : () -> {
      List<RIdentifier> result = new ArrayList<>();
      for (String name : variables) {
        result.add(new RIdentifier() {
          @Override
          public String getText() {
            return name;
          }
        });
      }
      return result;
    };
    // The block exposes only its variables; being a lambda, it relies on RCodeBlock having a
    // single abstract method.
    RCodeBlock block = () -> blockVariables;
    return new RDoBlockCall() {
      @Override
      public @NotNull RPossibleCall getCall() {
        return call;
      }

      @Override
      public @NotNull RCodeBlock getBlock() {
        return block;
      }
    };
  }

  /** The call with the given element as its parent. */
  public static RCall callIn(PsiElement parent, RCall call) {
    // Wraps the given call rather than copying it, delegating command, call type and arguments;
    // getText is not overridden here.
    return new RCall() {
      @Override
      public PsiElement getParent() {
        return parent;
      }

      @Override
      public @NotNull String getCommand() {
        return call.getCommand();
      }

      @Override
      public RubyCallType getCallType() {
        return call.getCallType();
      }

      @Override
      public @NotNull List<RPsiElement> getArguments() {
        return call.getArguments();
      }

      @Override
      public RListOfExpressions getCallArguments() {
        return null;
      }

      @Override
      public @NotNull List<String> getEvaluatedCallArguments() {
        return call.getEvaluatedCallArguments();
      }
    };
  }
}
