package com.intellij.lang.javascript.editing;

import com.intellij.codeInsight.hints.InlayParameterHintsProvider;
import com.intellij.codeInsight.hints.Option;

/**
 * Parameter name hints of the JavaScript family. A dialect names the two switches it offers: names
 * for every argument, and names for the arguments of tagged templates.
 */
public abstract class JavaScriptInlayParameterHintsProvider implements InlayParameterHintsProvider {
  protected abstract Option getShowNameForAllArgsOption();

  protected abstract Option getShowNameForTaggedOption();
}
