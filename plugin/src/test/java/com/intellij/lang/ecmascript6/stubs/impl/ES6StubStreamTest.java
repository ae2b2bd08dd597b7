/*
 * Writes ES6 computed-name stubs and import/export specifier stubs to a stub stream and reads them
 * back, checking that the getters give the same values. Each stub is first built from a proxy
 * element that answers only the methods listed in a map. It is then serialized into memory through
 * written() and rebuilt with the constructor that reads a stream. Null names are tested too, since
 * the two stub kinds read them back differently.
 */
package com.intellij.lang.ecmascript6.stubs.impl;

import com.intellij.lang.ecmascript6.psi.ES6ComputedName;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.psi.stubs.IStubElementType;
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

/** Stubs written to the stub stream read back the same values: the flags first, then each stub's own fields. */
class ES6StubStreamTest {
  /**
   * One anonymous element type, shared by every stub in these tests and passed only to their
   * constructors.
   */
  private static final IStubElementType<?, ?> TYPE = new IStubElementType<>("ES6_TEST", JavascriptLanguage.INSTANCE) { };

  /**
   * Runs the writer over an in-memory buffer and returns a stream over those same bytes, so each
   * round trip stays in memory.
   */
  private static StubInputStream written(StubWriter writer) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    writer.write(new StubOutputStream(bytes));
    return new StubInputStream(new ByteArrayInputStream(bytes.toByteArray()));
  }

  /**
   * Lets serialize method references, which throw IOException, be passed to written().
   */
  private interface StubWriter {
    void write(StubOutputStream out) throws IOException;
  }

  @Test
  void computedNameKeepsBothNamesAndTheirOrder() throws IOException {
    // Two distinct values, so a swap between the property name and the reference name would show
    // in the assertions.
    ES6ComputedNameStubImpl stub = new ES6ComputedNameStubImpl(computedName("key", "Symbol.iterator"), null, TYPE);
    ES6ComputedNameStubImpl read = new ES6ComputedNameStubImpl(written(stub::serialize), null, TYPE);
    assertEquals("key", read.getExpressionAsPropertyName());
    assertEquals("Symbol.iterator", read.getExpressionAsReferenceName());

    // Both names are null here and must come back as null, not as empty strings.
    ES6ComputedNameStubImpl none = new ES6ComputedNameStubImpl(written(new ES6ComputedNameStubImpl(computedName(null, null), null, TYPE)::serialize), null, TYPE);
    assertNull(none.getExpressionAsPropertyName());
    assertNull(none.getExpressionAsReferenceName());
  }

  @Test
  void specifierKeepsTheDefaultFlagAndANullNameReadsEmpty() throws IOException {
    // The inner stub is built from the element and serialized, and the outer one is rebuilt from
    // that stream.
    SpecifierStub stub = new SpecifierStub(new SpecifierStub(specifier("foo", true), TYPE).serialized());
    assertTrue(stub.isDefault());
    assertEquals("foo", stub.getReferencedName());

    SpecifierStub plain = new SpecifierStub(new SpecifierStub(specifier(null, false), TYPE).serialized());
    assertFalse(plain.isDefault());
    // A null referenced name comes back as the empty string, unlike the computed name's nulls.
    assertEquals("", plain.getReferencedName());
  }

  /**
   * A concrete subclass is needed to implement createPsi; no test here makes PSI from it, so that
   * method returns null.
   */
  private static final class SpecifierStub extends ES6ImportExportSpecifierStubImpl<ES6ImportExportSpecifier> {
    SpecifierStub(ES6ImportExportSpecifier psi, IStubElementType type) {
      super(psi, null, type);
    }

    SpecifierStub(StubInputStream in) throws IOException {
      super(in, null, TYPE);
    }

    StubInputStream serialized() throws IOException {
      return written(this::serialize);
    }

    @Override
    public ES6ImportExportSpecifier createPsi() {
      return null;
    }
  }

  /** An element that answers the given methods by name and nothing else, whatever else the interface declares. */
  private static <T> T element(Class<T> aClass, Map<String, Object> answers) {
    // The proxy answers each call from the map by method name. When the map has no value, or holds
    // null, it answers null, except for methods returning primitive boolean, which answer false,
    // because a null there cannot be unboxed. For example, isDefault mapped to true answers true,
    // while an unmapped boolean method answers false.
    return aClass.cast(Proxy.newProxyInstance(aClass.getClassLoader(), new Class<?>[]{aClass}, (proxy, method, args) -> {
      Object answer = answers.get(method.getName());
      return answer != null || method.getReturnType() != boolean.class ? answer : false;
    }));
  }

  private static ES6ComputedName computedName(String propertyName, String referenceName) {
    // A HashMap is used because the names may be null, and immutable Map.of rejects null values.
    Map<String, Object> answers = new HashMap<>();
    answers.put("getExpressionAsPropertyName", propertyName);
    answers.put("getExpressionAsReferenceName", referenceName);
    return element(ES6ComputedName.class, answers);
  }

  private static ES6ImportExportSpecifier specifier(String name, boolean isDefault) {
    Map<String, Object> answers = new HashMap<>();
    answers.put("getReferenceName", name);
    answers.put("isDefault", isDefault);
    return element(ES6ImportExportSpecifier.class, answers);
  }
}
