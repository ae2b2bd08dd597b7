package com.intellij.lang.javascript;

import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.stubs.JSQualifiedElementIndex;
import com.intellij.lang.javascript.psi.stubs.impl.TypeScriptFunctionStubImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.IndexSink;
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

import static org.junit.jupiter.api.Assertions.*;

/** Stubs of the JavaScript core: what a stub writes to the stub stream comes back, and the index keys it feeds. */
class CoreCorestubsTest {
  /** A TypeScript function that answers the given methods by name; other booleans answer false, other values null. */
  private static TypeScriptFunction function(String name, boolean overload, boolean generator) {
    Map<String, Object> answers = new HashMap<>();
    answers.put("getName", name);
    answers.put("isOverloadDeclaration", overload);
    answers.put("isGenerator", generator);
    answers.put("getAccessType", JSAttributeList.AccessType.PUBLIC);
    answers.put("getJSContext", JSContext.INSTANCE);
    answers.put("isClassOrInterface", JSElementBase.ClassOrInterface.NONE);
    return (TypeScriptFunction)Proxy.newProxyInstance(TypeScriptFunction.class.getClassLoader(), new Class<?>[]{TypeScriptFunction.class},
      (proxy, method, args) -> {
        Object answer = answers.get(method.getName());
        return answer != null || method.getReturnType() != boolean.class ? answer : false;
      });
  }

  private static TypeScriptFunctionStubImpl reread(TypeScriptFunctionStubImpl stub) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    stub.serialize(new StubOutputStream(bytes));
    return new TypeScriptFunctionStubImpl(new StubInputStream(new ByteArrayInputStream(bytes.toByteArray())), null);
  }

  private static Map<StubIndexKey<?, ?>, Object> indexed(TypeScriptFunctionStubImpl stub) {
    Map<StubIndexKey<?, ?>, Object> keys = new HashMap<>();
    stub.index(new IndexSink() {
      @Override
      public <Psi extends PsiElement, K> void occurrence(StubIndexKey<K, Psi> indexKey, K value) {
        keys.put(indexKey, value);
      }
    });
    return keys;
  }

  @Test
  void aTypeScriptFunctionStubKeepsItsNameAndFlagsThroughTheStreamAndItsPsiReadsThem() throws IOException {
    TypeScriptFunctionStubImpl read = reread(new TypeScriptFunctionStubImpl(function("load", true, true), null));
    assertEquals("load", read.getName());
    assertTrue(read.isOverloadDeclaration());
    assertTrue(read.isGenerator());

    TypeScriptFunction psi = read.createPsi();
    assertSame(read, ((com.intellij.extapi.psi.StubBasedPsiElementBase<?>)psi).getStub());
    assertEquals("load", psi.getName());
    assertTrue(psi.isGenerator());
    assertTrue(psi.isOverloadDeclaration());

    TypeScriptFunctionStubImpl plain = reread(new TypeScriptFunctionStubImpl(function("save", false, false), null));
    assertFalse(plain.isOverloadDeclaration());
    assertFalse(plain.isGenerator());
    assertFalse(plain.createPsi().isGenerator());
  }

  @Test
  void onlyTheImplementationAndNotTheOverloadDeclarationGoesIntoTheQualifiedNameIndex() throws IOException {
    assertEquals("save".hashCode(), indexed(reread(new TypeScriptFunctionStubImpl(function("save", false, false), null))).get(JSQualifiedElementIndex.KEY));
    assertFalse(indexed(reread(new TypeScriptFunctionStubImpl(function("load", true, false), null))).containsKey(JSQualifiedElementIndex.KEY));
  }
}
