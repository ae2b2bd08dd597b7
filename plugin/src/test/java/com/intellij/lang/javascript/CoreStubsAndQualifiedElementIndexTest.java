/*
 * Builds stubs from proxy elements, writes each through a StubOutputStream into memory and reads
 * it back into a new stub, then checks the read stub's getters, the element it creates and the
 * keys it gives an IndexSink. Assertions run on the read stub, so they test only what the stub's
 * serialization carried across the bytes. The helpers feed one another: declaration gives the
 * answer map, element turns it into a proxy, written does the byte round trip, and indexed
 * collects index occurrences into a map.
 */
package com.intellij.lang.javascript;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTupleMember;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.stubs.JSQualifiedElementIndex;
import com.intellij.lang.javascript.psi.stubs.impl.JSCallExpressionStubImpl;
import com.intellij.lang.javascript.psi.stubs.impl.TypeScriptFunctionStubImpl;
import com.intellij.lang.javascript.psi.stubs.impl.TypeScriptTupleMemberStubImpl;
import com.intellij.lang.javascript.psi.stubs.impl.TypeScriptVariableStubImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubIndexKey;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.*;

/** Stubs of the JavaScript core: what a stub writes to the stub stream comes back, its element answers from it, and the index keys it feeds. */
class CoreStubsAndQualifiedElementIndexTest {
  /** An element of the interface that answers the given methods by name; other booleans answer false, other values null. */
  private static <T> T element(Class<T> aClass, Map<String, Object> answers) {
    // The handler ignores the arguments and answers by method name alone, so overloads share one
    // answer; a missing answer becomes false only for methods returning primitive boolean, since a
    // proxy returning null there throws NullPointerException.
    return aClass.cast(Proxy.newProxyInstance(aClass.getClassLoader(), new Class<?>[]{aClass}, (proxy, method, args) -> {
      Object answer = answers.get(method.getName());
      return answer != null || method.getReturnType() != boolean.class ? answer : false;
    }));
  }

  /** The answers every named declaration gives the qualified stub base. */
  private static Map<String, Object> declaration(String name) {
    // A mutable HashMap, because callers add answers such as isGenerator or getType before
    // building the proxy.
    Map<String, Object> answers = new HashMap<>();
    answers.put("getName", name);
    answers.put("getAccessType", JSAttributeList.AccessType.PUBLIC);
    answers.put("getJSContext", JSContext.INSTANCE);
    answers.put("isClassOrInterface", JSElementBase.ClassOrInterface.NONE);
    return answers;
  }

  /**
   * Lets serialize method references, which throw IOException, be passed where a Consumer could
   * not take them.
   */
  private interface StubWriter {
    void write(StubOutputStream out) throws IOException;
  }

  /**
   * The bytes written are read back unchanged, so a stub's reading constructor must read fields in
   * the same order its serialize wrote them.
   */
  private static StubInputStream written(StubWriter writer) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    writer.write(new StubOutputStream(bytes));
    return new StubInputStream(new ByteArrayInputStream(bytes.toByteArray()));
  }

  /**
   * Keeps the last value given for each key, so a second occurrence under the same key replaces
   * the first; a key that is absent means the stub made no occurrence for it.
   */
  private static Map<StubIndexKey<?, ?>, Object> indexed(Consumer<IndexSink> index) {
    Map<StubIndexKey<?, ?>, Object> keys = new HashMap<>();
    index.accept(new IndexSink() {
      @Override
      public <Psi extends PsiElement, K> void occurrence(StubIndexKey<K, Psi> indexKey, K value) {
        keys.put(indexKey, value);
      }
    });
    return keys;
  }

  /**
   * The stub built from the proxy is serialized and discarded; the returned stub is made from the
   * stream alone, with a null parent.
   */
  private static TypeScriptFunctionStubImpl function(String name, boolean overload, boolean generator) throws IOException {
    Map<String, Object> answers = declaration(name);
    answers.put("isOverloadDeclaration", overload);
    answers.put("isGenerator", generator);
    TypeScriptFunctionStubImpl stub = new TypeScriptFunctionStubImpl(element(TypeScriptFunction.class, answers), null);
    return new TypeScriptFunctionStubImpl(written(stub::serialize), null);
  }

  @Test
  void aTypeScriptFunctionStubKeepsItsNameAndFlagsThroughTheStreamAndItsElementReadsThem() throws IOException {
    // Both flags true: the name "load" and both flags must come back from the stream and also be
    // answered by the created element.
    TypeScriptFunctionStubImpl read = function("load", true, true);
    assertEquals("load", read.getName());
    assertTrue(read.isOverloadDeclaration());
    assertTrue(read.isGenerator());

    TypeScriptFunction psi = read.createPsi();
    assertEquals("load", psi.getName());
    assertTrue(psi.isGenerator());
    assertTrue(psi.isOverloadDeclaration());

    // Both flags false, so a read-back true would show a flag leaking rather than being written.
    TypeScriptFunctionStubImpl plain = function("save", false, false);
    assertFalse(plain.isOverloadDeclaration());
    assertFalse(plain.createPsi().isGenerator());
  }

  @Test
  void anOverloadDeclarationStaysOutOfTheQualifiedNameIndexAndTheImplementationGoesIn() throws IOException {
    // The qualified-name index gets the hash of the name, e.g. "save".hashCode(), not the name
    // itself.
    assertEquals("save".hashCode(), indexed(function("save", false, false)::index).get(JSQualifiedElementIndex.KEY));
    // An overload declaration gives no occurrence under that key at all.
    assertFalse(indexed(function("load", true, false)::index).containsKey(JSQualifiedElementIndex.KEY));
  }

  @Test
  void aCallExpressionStubKeepsTheRequireCallFlagAndItsElementAnswersFromIt() throws IOException {
    // Both values are tried, so a flag that is never written cannot pass by matching its default.
    for (boolean require : new boolean[]{true, false}) {
      JSCallExpressionStubImpl stub = new JSCallExpressionStubImpl(element(JSCallExpression.class, Map.of("isRequireCall", require)), null);
      JSCallExpressionStubImpl read = new JSCallExpressionStubImpl(written(stub::serialize), null);
      assertEquals(require, read.isRequireCall());
      assertEquals(require, read.createPsi().isRequireCall());
    }
  }

  /**
   * A stub element type for the variable tests only; construct returns null, since these tests
   * never build an element from an AST node.
   */
  private static final JSStubElementType<TypeScriptVariableStubImpl, JSVariable> VARIABLE = new JSStubElementType<>("TS_TEST_VARIABLE") {
    @Override
    public TypeScriptVariableStubImpl createStub(JSVariable psi, StubElement<? extends PsiElement> parentStub) {
      return new TypeScriptVariableStubImpl(psi, parentStub, this);
    }

    @Override
    public TypeScriptVariableStubImpl deserialize(StubInputStream dataStream, StubElement parentStub) throws IOException {
      return new TypeScriptVariableStubImpl(dataStream, parentStub, this);
    }

    @Override
    public PsiElement construct(ASTNode node) {
      return null;
    }
  };

  /** A variable of type Foo, with or without the type written on it, read back from the stream under the parent. */
  private static TypeScriptVariableStubImpl variable(String name, boolean annotated, StubElement<?> parent) throws IOException {
    Map<String, Object> answers = declaration(name);
    answers.put("getType", JSNamedTypeFactory.createType("Foo", JSTypeSource.EMPTY_TS, JSContext.INSTANCE));
    // The type element is an empty proxy; only its presence matters, and with it set the type
    // string is not kept.
    if (annotated) answers.put("getTypeElement", element(PsiElement.class, Map.of()));
    TypeScriptVariableStubImpl stub = VARIABLE.createStub(element(JSVariable.class, answers), parent);
    return VARIABLE.deserialize(written(stub::serialize), parent);
  }

  @Test
  void aTypeScriptVariableStubKeepsAnInferredTypeButNotAWrittenOne() throws IOException {
    // With no written type, the type Foo from getType is stored as the string "Foo".
    assertEquals("Foo", variable("x", false, null).getTypeString());
    assertNull(variable("y", true, null).getTypeString());
  }

  @Test
  void onlyATopLevelTypeScriptVariableGoesIntoTheQualifiedNameIndex() throws IOException {
    TypeScriptVariableStubImpl top = variable("x", false, null);
    // With no parent the variable indexes the hash of its name, "x".hashCode().
    assertEquals("x".hashCode(), indexed(top::index).get(JSQualifiedElementIndex.KEY));
    // The same kind of variable under the parent top gives no occurrence under the qualified-name
    // key.
    assertFalse(indexed(variable("y", false, top)::index).containsKey(JSQualifiedElementIndex.KEY));
  }

  @Test
  void aTupleMemberStubKeepsItsLabelAndMarksAndItsElementAnswersFromThem() throws IOException {
    Map<String, Object> answers = new HashMap<>();
    answers.put("getTupleMemberName", "rest");
    answers.put("isSpread", true);
    // The label "rest" and the spread mark are set; optional is left to the proxy's default false.
    TypeScriptTupleMemberStubImpl stub = new TypeScriptTupleMemberStubImpl(element(TypeScriptTupleMember.class, answers), null);
    TypeScriptTupleMemberStubImpl read = new TypeScriptTupleMemberStubImpl(written(stub::serialize), null);
    TypeScriptTupleMember psi = read.createPsi();
    assertEquals("rest", psi.getTupleMemberName());
    assertTrue(psi.isSpread());
    assertFalse(psi.isOptional());

    // No label and only the optional mark: a null label must come back null, with spread false.
    TypeScriptTupleMemberStubImpl unlabelled = new TypeScriptTupleMemberStubImpl(
      element(TypeScriptTupleMember.class, Map.of("isOptional", true)), null);
    TypeScriptTupleMemberStubImpl readUnlabelled = new TypeScriptTupleMemberStubImpl(written(unlabelled::serialize), null);
    assertNull(readUnlabelled.getTupleMemberName());
    assertTrue(readUnlabelled.isOptional());
    assertFalse(readUnlabelled.isSpread());
  }
}
