/*
 * Builds an export alias from a dynamic proxy, turns it into a stub through the factory, writes
 * the stub to bytes and reads it back through the serializer. The test checks that the factory and
 * serializer share one element type, and that the name survives the round trip both in the read
 * stub and in the alias created from it.
 */
package com.intellij.lang.javascript.stubs;

import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifierAlias;
import com.intellij.lang.ecmascript6.stubs.impl.ES6ExportSpecifierAliasStubImpl;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.stubs.factories.ES6ExportSpecifierAliasStubFactory;
import com.intellij.lang.javascript.stubs.serializers.ES6ExportSpecifierAliasStubSerializer;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** An export alias stub made by its factory goes through the stream and its serializer reads it back. */
class CoreExportSpecifierAliasStubTest {
  /**
   * Returns a proxy whose methods answer from the map by method name. Any other method returns
   * null, except methods returning primitive boolean, which return false because a proxy may not
   * return null for a primitive type. For example, getNamespace yields null and any unlisted
   * boolean query yields false.
   */
  private static ES6ExportSpecifierAlias alias(String name) {
    Map<String, Object> answers = Map.of("getName", name,
                                         "getAccessType", JSAttributeList.AccessType.PUBLIC,
                                         "getJSContext", JSContext.INSTANCE,
                                         "isClassOrInterface", JSElementBase.ClassOrInterface.NONE);
    return (ES6ExportSpecifierAlias)Proxy.newProxyInstance(ES6ExportSpecifierAlias.class.getClassLoader(),
                                                           new Class<?>[]{ES6ExportSpecifierAlias.class}, (proxy, method, args) -> {
        Object answer = answers.get(method.getName());
        return answer != null || method.getReturnType() != boolean.class ? answer : false;
      });
  }

  @Test
  void anExportAliasStubFromTheFactoryComesBackThroughTheSerializerWithItsName() throws IOException {
    ES6ExportSpecifierAliasStubFactory factory = new ES6ExportSpecifierAliasStubFactory();
    ES6ExportSpecifierAliasStubSerializer serializer = new ES6ExportSpecifierAliasStubSerializer();
    // The factory and serializer report the same element type, so stubs written by one can be read
    // by the other.
    assertSame(ES6ElementTypes.EXPORT_SPECIFIER_ALIAS, factory.getElementType());
    assertSame(ES6ElementTypes.EXPORT_SPECIFIER_ALIAS, serializer.getElementType());

    // The stub is created with a null parent stub.
    ES6ExportSpecifierAliasStubImpl stub = (ES6ExportSpecifierAliasStubImpl)factory.createStub(alias("renamed"), null);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    stub.serialize(new StubOutputStream(bytes));
    // The serializer reads the stub back from exactly the bytes the stub wrote.
    ES6ExportSpecifierAliasStubImpl read = (ES6ExportSpecifierAliasStubImpl)serializer.deserialize(new StubInputStream(new ByteArrayInputStream(bytes.toByteArray())), null);

    assertEquals("renamed", read.getName());
    // The proxy answered null for getNamespace, so the stub read back has no namespace.
    assertNull(read.getNamespace());
    // the alias made from the stub takes its name from the stub
    assertEquals("renamed", read.createPsi().getName());
  }
}
