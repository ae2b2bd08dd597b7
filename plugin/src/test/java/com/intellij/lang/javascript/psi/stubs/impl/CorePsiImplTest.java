package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptTypeAliasImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.types.JSContext;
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

/** Type alias stubs: written, read back and turned into PSI that answers from the stub. */
class CorePsiImplTest {

  private static TypeScriptTypeAliasStubImpl roundTrip(TypeScriptTypeAliasStubImpl stub) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    stub.serialize(new StubOutputStream(bytes));
    return new TypeScriptTypeAliasStubImpl(new StubInputStream(new ByteArrayInputStream(bytes.toByteArray())), null);
  }

  @Test
  void aliasStubReadBackBuildsPsiNamedFromTheStub() throws IOException {
    TypeScriptTypeAliasStubImpl read = roundTrip(new TypeScriptTypeAliasStubImpl(alias("Pair", true), null));
    assertEquals("Pair", read.getName());
    assertEquals(JSElementBase.ClassOrInterface.NONE, read.isClassOrInterface());

    TypeScriptTypeAlias psi = read.createPsi();
    assertInstanceOf(TypeScriptTypeAliasImpl.class, psi);
    assertSame(read, ((TypeScriptTypeAliasImpl)psi).getStub());
    assertEquals("Pair", psi.getName());
    assertFalse(psi.isInterface());
    assertEquals(JSElementBase.ClassOrInterface.NONE, psi.isClassOrInterface());
  }

  @Test
  void qualifiedNameIsIndexedOnlyForAnExplicitNamespace() throws IOException {
    assertTrue(roundTrip(new TypeScriptTypeAliasStubImpl(alias("A", true), null)).doIndexQualifiedName());
    assertFalse(roundTrip(new TypeScriptTypeAliasStubImpl(alias("B", false), null)).doIndexQualifiedName());
  }

  private static TypeScriptTypeAlias alias(String name, boolean explicitNamespace) {
    Map<String, Object> answers = new HashMap<>();
    answers.put("getName", name);
    answers.put("isNamespaceExplicitlyDeclared", explicitNamespace);
    answers.put("getAccessType", JSAttributeList.AccessType.PUBLIC);
    answers.put("getJSContext", JSContext.STATIC);
    answers.put("isClassOrInterface", JSElementBase.ClassOrInterface.NONE);
    return (TypeScriptTypeAlias)Proxy.newProxyInstance(TypeScriptTypeAlias.class.getClassLoader(), new Class<?>[]{TypeScriptTypeAlias.class},
      (proxy, method, args) -> {
        Object answer = answers.get(method.getName());
        return answer != null || method.getReturnType() != boolean.class ? answer : false;
      });
  }
}
