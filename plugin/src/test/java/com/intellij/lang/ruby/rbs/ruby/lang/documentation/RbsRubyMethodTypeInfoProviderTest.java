/*
 * Takes the provider from the Ruby method type info extension point and asks for return and
 * parameter type text for a method symbol that answers only its FQN, Object::foo. Both answers
 * must be null, so without a definition nothing is shown.
 */
package com.intellij.lang.ruby.rbs.ruby.lang.documentation;

import com.intellij.lang.ruby.rbs.RbsRubyTestFakes;

import java.util.Map;

import org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.fqn.FQN;
import org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.structure.RMethodSymbol;
import org.jetbrains.plugins.ruby.ruby.lang.RubyMethodTypeInfoProvider;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.methods.ArgumentInfo;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertNull;

class RbsRubyMethodTypeInfoProviderTest {
  @Test
  void aMethodWithoutADefinitionHasNoTypesToShow() {
    // findExtensionOrFail also checks that the provider is registered.
    RubyMethodTypeInfoProvider provider = RubyMethodTypeInfoProvider.EP_NAME.findExtensionOrFail(RbsRubyMethodTypeInfoProvider.class);
    // e.g. a method the Ruby engine only knows by name, with no def in the sources
    RMethodSymbol method = RbsRubyTestFakes.fake(RMethodSymbol.class, Map.of("getFQNWithNesting", (FQN)() -> "Object::foo"));
    // The second argument is null in both calls.
    assertNull(provider.getMethodReturnTypeText(method, null));
    // A single simple argument named "a" is asked for.
    assertNull(provider.getMethodParameterTypeText(new ArgumentInfo("a", ArgumentInfo.Type.SIMPLE), method, null, null));
  }
}
