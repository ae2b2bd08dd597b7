/*
 * Builds an import alias from a dynamic proxy, turns it into a stub through the factory, writes
 * the stub to bytes and reads it back through the serializer. Besides the name, the test checks
 * that the explicitly-declared-namespace flag survives the round trip. It also checks that the
 * alias created from the read stub has a name, a qualified name and a missing namespace that all
 * match.
 */
package com.intellij.lang.javascript.stubs;

import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifierAlias;
import com.intellij.lang.ecmascript6.stubs.impl.ES6ImportSpecifierAliasStubImpl;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.stubs.factories.ES6ImportSpecifierAliasStubFactory;
import com.intellij.lang.javascript.stubs.serializers.ES6ImportSpecifierAliasStubSerializer;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** An import alias stub made by its factory goes through the stream and its serializer reads it back. */
class CoreImportAliasStubTest {
  /**
   * Returns a proxy whose methods answer from the map by method name, with the context STATIC.
   * Methods that are not listed return null, or a boolean when their return type is primitive
   * boolean.
   */
  private static ES6ImportSpecifierAlias alias(String name) {
    Map<String, Object> answers = Map.of("getName", name,
                                         "getAccessType", JSAttributeList.AccessType.PUBLIC,
                                         "getJSContext", JSContext.STATIC,
                                         "isClassOrInterface", JSElementBase.ClassOrInterface.NONE);
    return (ES6ImportSpecifierAlias)Proxy.newProxyInstance(ES6ImportSpecifierAlias.class.getClassLoader(),
                                                           new Class<?>[]{ES6ImportSpecifierAlias.class}, (proxy, method, args) -> {
        Object answer = answers.get(method.getName());
        // An unlisted boolean method returns false, except isNamespaceExplicitlyDeclared, which
        // returns true. That value is what the read stub is checked against below.
        return answer != null || method.getReturnType() != boolean.class ? answer : method.getName().equals("isNamespaceExplicitlyDeclared");
      });
  }

  @Test
  void anImportAliasStubFromTheFactoryComesBackThroughTheSerializerAsAnAliasOfItsName() throws IOException {
    ES6ImportSpecifierAliasStubFactory factory = new ES6ImportSpecifierAliasStubFactory();
    ES6ImportSpecifierAliasStubSerializer serializer = new ES6ImportSpecifierAliasStubSerializer();
    assertSame(ES6ElementTypes.IMPORT_SPECIFIER_ALIAS, factory.getElementType());
    assertSame(ES6ElementTypes.IMPORT_SPECIFIER_ALIAS, serializer.getElementType());

    // The stub is created with a null parent stub.
    ES6ImportSpecifierAliasStubImpl stub = (ES6ImportSpecifierAliasStubImpl)factory.createStub(alias("local"), null);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    stub.serialize(new StubOutputStream(bytes));
    // The serializer reads back exactly the bytes the stub wrote.
    ES6ImportSpecifierAliasStubImpl read = (ES6ImportSpecifierAliasStubImpl)serializer.deserialize(new StubInputStream(new ByteArrayInputStream(bytes.toByteArray())), null);

    assertEquals("local", read.getName());
    assertNull(read.getNamespace());
    // The true flag the proxy reported for isNamespaceExplicitlyDeclared survives serialization.
    assertTrue(read.isNamespaceExplicitlyDeclared());
    // the alias made from the stub takes its name from the stub and is its own qualified name
    ES6ImportSpecifierAlias psi = read.createPsi();
    assertEquals("local", psi.getName());
    // With no namespace, the qualified name is just the name.
    assertEquals("local", psi.getQualifiedName());
    assertNull(psi.getNamespace());
  }
}
