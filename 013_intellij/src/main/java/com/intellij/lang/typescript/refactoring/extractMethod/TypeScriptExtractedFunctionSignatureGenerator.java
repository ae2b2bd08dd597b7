/*
 * Writes the signature of a function extracted from TypeScript code. fun hands the settings and
 * context to one builder. The builder fills the signature info as the JavaScript builder does,
 * then renders it with the TypeScript generator. Builder and generator are static fields made
 * once, so every instance of this class shares them.
 */
package com.intellij.lang.typescript.refactoring.extractMethod;

import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.refactoring.extractMethod.ExtractedFunctionSignatureGenerator;
import com.intellij.lang.javascript.refactoring.extractMethod.JSExtractFunctionHandler.IntroductionScope;
import com.intellij.lang.javascript.refactoring.extractMethod.JSExtractFunctionSettings;
import com.intellij.lang.javascript.refactoring.extractMethod.JSExtractedFunctionSignatureInfoBuilder;
import com.intellij.lang.javascript.refactoring.extractMethod.JSSignatureContext;
import com.intellij.lang.javascript.refactoring.extractMethod.signatureGenerator.JSFunctionSignatureGenerator;
import com.intellij.lang.javascript.refactoring.extractMethod.signatureGenerator.JSFunctionSignatureInfo;
import com.intellij.lang.javascript.refactoring.extractMethod.signatureGenerator.TypeScriptFunctionSignatureGenerator;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Writes the head of an extracted TypeScript function: as in JavaScript, with the parameters' types and, for a class
 * member, the access chosen, written by {@link TypeScriptFunctionSignatureGenerator}.
 */
public class TypeScriptExtractedFunctionSignatureGenerator extends ExtractedFunctionSignatureGenerator {
  /**
   * getGenerator hands this to the builder, so every signature this class writes is rendered by
   * it.
   */
  private static final JSFunctionSignatureGenerator TS_GENERATOR = new TypeScriptFunctionSignatureGenerator();

  private static final JSExtractedFunctionSignatureInfoBuilder TS_BUILDER = new JSExtractedFunctionSignatureInfoBuilder() {
    @Override
    protected JSFunctionSignatureGenerator getGenerator() {
      return TS_GENERATOR;
    }

    @Override
    protected void fill(JSFunctionSignatureInfo result, JSExtractFunctionSettings settings, IntroductionScope introductionScope,
                        JSSignatureContext context) {
      // The base fill runs first, so the scope is already set when the check below reads it.
      super.fill(result, settings, introductionScope, context);
      // Only a function placed in a class gets the access type from the settings; other scopes
      // skip this step.
      if (result.getScope() == JSFunctionSignatureInfo.Scope.CLASS) setAccessType(result, settings);
    }

    @Nullable
    @Override
    protected String getStringType(@NotNull JSVariable variable, @Nullable JSExtractFunctionSettings.ParameterInfo info) {
      // The type text of each parameter comes from getStringTypeImpl, and its result may be null.
      return getStringTypeImpl(variable, info);
    }
  };

  @Override
  public String fun(JSExtractFunctionSettings settings, JSSignatureContext context) {
    // The builder does all the work; settings and context pass through unchanged.
    return TS_BUILDER.getSignature(settings, context);
  }
}
