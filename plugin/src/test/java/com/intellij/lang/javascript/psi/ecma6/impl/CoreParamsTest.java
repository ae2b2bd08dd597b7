/*
 * Builds parameter, parameter-list and mapped-type PSI directly on proxy stubs, with no AST, and
 * checks that their flags and children are read from those stubs. The stub helper answers from a
 * mutable map. A PSI can therefore be put under "getPsi" after it is built, and the stub then
 * hands back that same element. A parent stub lists its child stubs under "getChildrenStubs",
 * which is how the list and the mapped type find their children.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptMappedTypeParameter;
import com.intellij.lang.javascript.psi.impl.JSParameterImpl;
import com.intellij.lang.javascript.psi.impl.JSParameterListImpl;
import com.intellij.lang.javascript.psi.stubs.JSParameterListStub;
import com.intellij.lang.javascript.psi.stubs.JSParameterStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptMappedTypeParameterStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptMappedTypeStub;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.IStubElementType;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Parameter and mapped-type elements read from their stubs: the modifier flags, the children found through the stub tree, and the rules over them. */
class CoreParamsTest {
  /**
   * These element types exist only to construct the mapped type and its key. The key's stub itself
   * reports the TypeScript mapped-type-parameter type.
   */
  private static final IStubElementType<?, ?> MAPPED_TYPE = new IStubElementType<>("MAPPED_TYPE", JavascriptLanguage.INSTANCE) { };
  private static final IStubElementType<?, ?> MAPPED_TYPE_PARAMETER = new IStubElementType<>("MAPPED_TYPE_PARAMETER", JavascriptLanguage.INSTANCE) { };

  /** A stub of the interface that answers the given methods by name; other booleans answer false, other values null. */
  private static <T> T stub(Class<T> aClass, Map<String, Object> answers) {
    // Answers are looked up by method name only, so overloads share one answer. A boolean method
    // with no answer must return false, because a null return for a primitive type would make the
    // proxy call fail.
    return aClass.cast(Proxy.newProxyInstance(aClass.getClassLoader(), new Class<?>[]{aClass}, (proxy, method, args) -> {
      Object answer = answers.get(method.getName());
      return answer != null || method.getReturnType() != boolean.class ? answer : false;
    }));
  }

  /**
   * The stub keeps the map itself, so adding getPsi after construction still takes effect: the
   * stub's getPsi returns this very element. An empty child list gives it no child stubs.
   */
  private static JSParameter parameter(String name, boolean optional, boolean rest) {
    Map<String, Object> answers = new HashMap<>();
    answers.put("getName", name);
    answers.put("isOptional", optional);
    answers.put("isRest", rest);
    answers.put("getStubType", TypeScriptElementTypes.TYPESCRIPT_PARAMETER);
    answers.put("getChildrenStubs", List.of());
    TypeScriptParameterImpl psi = new TypeScriptParameterImpl(stub(JSParameterStub.class, answers));
    answers.put("getPsi", psi);
    return psi;
  }

  @Test
  void aMappedTypeFindsItsKeyParameterThroughTheStubTreeAndWithoutAConstraintIsAny() {
    Map<String, Object> keyAnswers = new HashMap<>();
    keyAnswers.put("getName", "K");
    keyAnswers.put("getStubType", TypeScriptElementTypes.MAPPED_TYPE_PARAMETER);
    keyAnswers.put("getChildrenStubs", List.of());
    TypeScriptMappedTypeParameterImpl key =
      new TypeScriptMappedTypeParameterImpl(stub(TypeScriptMappedTypeParameterStub.class, keyAnswers), MAPPED_TYPE_PARAMETER);
    // The key is registered as its stub's PSI only after construction, because the stub needs the
    // element that is built from it.
    keyAnswers.put("getPsi", key);

    Map<String, Object> typeAnswers = new HashMap<>();
    typeAnswers.put("isReadonly", true);
    typeAnswers.put("isMinusOptional", true);
    // The child stub is a second proxy over the same answers, so it is not the key's own stub
    // object. It still returns key as its PSI, which is what the identity assertion below depends
    // on.
    typeAnswers.put("getChildrenStubs", List.of(stub(TypeScriptMappedTypeParameterStub.class, keyAnswers)));
    TypeScriptMappedTypeImpl mapped = new TypeScriptMappedTypeImpl(stub(TypeScriptMappedTypeStub.class, typeAnswers), MAPPED_TYPE);

    // the flags come from the stub as they are: readonly without minus, optional only with minus
    assertTrue(mapped.isReadonly());
    // isMinusReadonly and isOptional have no answers, so the helper makes them false.
    assertFalse(mapped.isMinusReadonly());
    assertFalse(mapped.isOptional());
    assertTrue(mapped.isMinusOptional());

    TypeScriptMappedTypeParameter parameter = mapped.getTypeParameter();
    assertSame(key, parameter);
    assertEquals("K", parameter.getName());
    // Lookup by name finds K; a name with no matching child, such as V, gives null.
    assertSame(key, mapped.getTypeParameter("K"));
    assertNull(mapped.getTypeParameter("V"));
    // the same parameter gives equal ids on each call
    assertEquals(key.getGenericId(), key.getGenericId());
    // [K in ?]: R without the constraint builds no mapped type
    assertNull(parameter.getTypeConstraint());
    // With no constraint answered, the type is any instead of a mapped type.
    assertInstanceOf(JSAnyType.class, mapped.calculateType());
  }

  @Test
  void aParameterListGivesItsStubParametersInOrderAndTheirFlagsComeFromTheStubs() {
    JSParameter first = parameter("a", true, false);
    JSParameter rest = parameter("others", false, true);
    Map<String, Object> listAnswers = new HashMap<>();
    // The list's child stubs are given in the order first, then rest, and getParameters turns each
    // into its PSI through getPsi, keeping that order.
    listAnswers.put("getChildrenStubs", List.of(((JSParameterImpl)first).getStub(), ((JSParameterImpl)rest).getStub()));
    JSParameterListImpl list = new JSParameterListImpl(stub(JSParameterListStub.class, listAnswers));

    JSParameter[] parameters = list.getParameters();
    assertArrayEquals(new JSParameter[]{first, rest}, parameters);
    // built once and kept until the caches are cleared
    assertSame(parameters, list.getParameters());
    // Clearing the caches drops the kept array, so the next call builds a new one.
    list.clearCaches();
    assertNotSame(parameters, list.getParameters());

    assertEquals("a", first.getName());
    assertTrue(first.isOptional());
    assertFalse(first.isRest());
    assertTrue(rest.isRest());
    // The decorator of the rest parameter mirrors its stub's flags: rest true, optional false.
    JSParameterTypeDecorator decorator = rest.getTypeDecorator();
    assertTrue(decorator.isRest());
    assertFalse(decorator.isOptional());
    // a TypeScript parameter always counts its type as declared
    assertTrue(decorator.isExplicitlyDeclared());
  }
}
