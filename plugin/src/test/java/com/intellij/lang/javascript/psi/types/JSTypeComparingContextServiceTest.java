/*
 * Checks several pieces of type comparison used in call checking: how a processing context is
 * marked as a call environment, how deep generic candidates are shared between copies of
 * JSGenericMappings, how many arguments a signature with a tuple parameter takes, how fresh object
 * literals and aliases are transformed, and how values are assigned to an undecided conditional
 * type.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.ecmascript6.TypeScriptSignatureChooser;
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.resolve.JSGenericMappings;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.MultiMap;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The context shared by the argument checks of one call. */
class JSTypeComparingContextServiceTest {
  @Test
  void aCallContextIsMarkedAsCallEnvironment() {
    // Only the context created for a call environment is marked; the context created only with a
    // cache is not.
    assertTrue(JSGenericParameterImpl.isCallEnvironment(JSTypeComparingContextService.createProcessingContextWithCallEnvironment(null)));
    assertFalse(JSGenericParameterImpl.isCallEnvironment(JSTypeComparingContextService.createProcessingContextWithCache(null)));
  }

  @Test
  void aParameterAssignedAgainAddsToTheDeepCandidatesOfTheOther() {
    JSTypeSubstitutor.JSTypeGenericId t = new JSTypeSubstitutor.StringGenericId("T"), u = new JSTypeSubstitutor.StringGenericId("U");
    JSGenericParameterImpl applying = new JSGenericParameterImpl(t, JSTypeSource.EMPTY_TS, true, null);
    JSType other = new JSGenericParameterImpl(u, JSTypeSource.EMPTY_TS, false, null);
    JSType string = JSNamedTypeFactory.createType("string", JSTypeSource.EMPTY_TS, JSContext.INSTANCE);
    JSType number = JSNamedTypeFactory.createType("number", JSTypeSource.EMPTY_TS, JSContext.INSTANCE);
    JSGenericMappings first = new JSGenericMappings();
    first.getMapping().putValue(t, string);
    // First pass: T maps to string, so U gathers string as a deep candidate in the first mappings.
    applying.isDirectAssignableInApplying(other, new ProcessingContext(), first);
    MultiMap<JSTypeSubstitutor.JSTypeGenericId, JSType> again = MultiMap.createSmart();
    again.putValue(t, number);
    // The second pass maps T to number in a copy, yet the assertion reads the deep mapping of the
    // first object. So the copy shares that deep mapping, and the candidates pile up as string,
    // then number.
    applying.isDirectAssignableInApplying(other, new ProcessingContext(), first.copyWithMapping(again));
    assertEquals(List.of(string, number), List.copyOf(first.getDeepMapping().get(u)));
  }

  @Test
  void aTupleCountsAsOneArgumentUnlessItTypesTheRestParameter() {
    JSType string = JSNamedTypeFactory.createType("string", JSTypeSource.EMPTY_TS, JSContext.INSTANCE);
    JSType pair = new JSTupleTypeImpl(JSTypeSource.EMPTY_TS, List.of(string, string), true);
    JSParameterTypeDecorator first = new JSParameterTypeDecoratorImpl(string, false, false, true);
    // A pair tuple that does not type the rest parameter counts as one argument, 1 + 1 = 2. With
    // the third flag set, it types the rest parameter and each of its two elements counts, 1 + 2 =
    // 3.
    assertEquals(2, TypeScriptSignatureChooser.getMaxArgumentCount(List.of(first, new JSParameterTypeDecoratorImpl(pair, false, false, true))));
    assertEquals(3, TypeScriptSignatureChooser.getMaxArgumentCount(List.of(first, new JSParameterTypeDecoratorImpl(pair, false, true, true))));
  }

  @Test
  void aFreshObjectLiteralStaysFreshAndAnAliasKeepingItsReferenceChangesWhenAMemberTypeIsReplaced() {
    JSType string = JSNamedTypeFactory.createType("string", JSTypeSource.EMPTY_TS, JSContext.INSTANCE);
    JSType number = JSNamedTypeFactory.createType("number", JSTypeSource.EMPTY_TS, JSContext.INSTANCE);
    JSType literal = new JSFreshObjectLiteralTypeImpl(JSTypeSource.EMPTY_TS, List.of(
      new JSRecordTypeImpl.PropertySignatureImpl("x", number, false, false, (PsiElement)null)));
    // The transform reaches into member x and swaps number for string, and the result keeps the
    // fresh-literal kind.
    JSType replaced = literal.transformTypeHierarchy(t -> t == number ? string : t);
    assertSame(string, ((JSRecordType)replaced).findPropertySignature("x").getJSType());
    assertInstanceOf(JSFreshObjectLiteralType.class, replaced);
    // an alias whose reference stays takes the replacement in its expansion
    JSType alias = new JSAliasTypeImpl(JSNamedTypeFactory.createType("A", JSTypeSource.EMPTY_TS, JSContext.INSTANCE), literal, JSTypeSource.EMPTY_TS);
    JSType aliasReplaced = alias.transformTypeHierarchy(t -> t == number ? string : t);
    // The expansion is read through getOriginalType, which here is the transformed literal.
    assertSame(string, ((JSRecordType)((JSAliasTypeImpl)aliasReplaced).getOriginalType()).findPropertySignature("x").getJSType());
  }

  @Test
  void aValueFitsAnUndecidedConditionalOnlyWhenBothBranchesTakeIt() {
    JSType string = JSNamedTypeFactory.createType("string", JSTypeSource.EMPTY_TS, JSContext.INSTANCE);
    JSType number = JSNamedTypeFactory.createType("number", JSTypeSource.EMPTY_TS, JSContext.INSTANCE);
    JSType t = new JSGenericParameterImpl("T", JSTypeSource.EMPTY_TS);
    // T is unresolved, so "T extends string" is undecided. string fits the true branch but not the
    // false branch, number, so the answer is false.
    JSType conditional = JSCompositeTypeFactory.createConditionalType(JSTypeSource.EMPTY_TS, t, string, string, number);
    assertFalse(conditional.isDirectlyAssignableType(string, new ProcessingContext()));
  }
}
