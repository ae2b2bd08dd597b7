/*
 * Gives TypeScript its own inlay parameter hint settings by returning its two option constants
 * from the JavaScript provider's option hooks, and lists both as the supported options.
 */
package com.intellij.lang.typescript.editing;

import com.intellij.codeInsight.hints.Option;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.editing.JavaScriptInlayParameterHintsProvider;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class TypeScriptInlayParameterHintsProvider extends JavaScriptInlayParameterHintsProvider {

  /**
   * Off by default; the option key doubles as the bundle key for its label.
   */
  public static final Option NAMES_FOR_ALL_ARGS =
    new Option("js.param.hints.show.names.for.all.args", JavaScriptBundle.message("js.param.hints.show.names.for.all.args"), false);

  /**
   * On by default, unlike the all-arguments option.
   */
  public static final Option NAMES_FOR_TAGGED_TEMPLATES =
    new Option("js.param.hints.show.names.for.tagged", JavaScriptBundle.message("js.param.hints.show.names.for.tagged"), true);

  @Override
  protected Option getShowNameForAllArgsOption() {
    return NAMES_FOR_ALL_ARGS;
  }

  @Override
  protected Option getShowNameForTaggedOption() {
    return NAMES_FOR_TAGGED_TEMPLATES;
  }

  @NotNull
  @Override
  public List<Option> getSupportedOptions() {
    // Built through the getters, so subclass overrides carry into this list; the all-arguments
    // option comes first.
    return Arrays.asList(getShowNameForAllArgsOption(), getShowNameForTaggedOption());
  }

}
