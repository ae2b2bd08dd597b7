// Stand-in for the host: the Ruby plug-in's point that gives the type text of a method's parameters and result (quick documentation).
package org.jetbrains.plugins.ruby.ruby.lang;

import com.intellij.openapi.extensions.ExtensionPointName;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.structure.RMethodSymbol;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RPossibleCall;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RPsiElement;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.methods.ArgumentInfo;

public interface RubyMethodTypeInfoProvider {
  ExtensionPointName<RubyMethodTypeInfoProvider> EP_NAME = ExtensionPointName.create("org.jetbrains.plugins.ruby.methodTypeInfoProvider");

  @Nullable String getMethodParameterTypeText(@NotNull ArgumentInfo argumentInfo, @NotNull RMethodSymbol method,
                                              @Nullable RPossibleCall call, @Nullable RPsiElement argument);

  @Nullable String getMethodReturnTypeText(@NotNull RMethodSymbol method, @Nullable RPossibleCall call);
}
