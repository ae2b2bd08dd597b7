/*
 * Checks that a named JavaScript stub passes its name to the symbol index as its element type
 * decides. This holds both for stubs built from a PSI element and for stubs read back from bytes.
 * A throwaway element type answers shouldIndexSymbol with a fixed flag. NamedStub exposes the
 * three constructors of JSNamedObjectStubBase. Each stub is serialized, deserialized through the
 * same type, then indexed through a sink that collects every key it receives.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.stubs.JSSymbolIndex2;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.IStubElementType;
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
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** A named stub goes into the symbol index when its element type says so, and the answer survives the stub stream. */
class JSNamedObjectStubBaseTest {
  /**
   * Builds an element type that differs only in its indexing flag; createStub and deserialize both
   * pass this type to the stub, so the original stub and the reread copy are judged by the same
   * type.
   */
  private static JSStubElementType<NamedStub, JSNamedElement> type(boolean indexSymbols) {
    return new JSStubElementType<>("JS_TEST_NAMED") {
      @Override
      public NamedStub createStub(JSNamedElement psi, StubElement<? extends PsiElement> parentStub) {
        return new NamedStub(psi, this);
      }

      @Override
      public NamedStub deserialize(StubInputStream dataStream, StubElement parentStub) throws IOException {
        return new NamedStub(dataStream, this);
      }

      @Override
      public PsiElement construct(ASTNode node) {
        return null;
      }

      @Override
      public boolean shouldIndexSymbol(PsiElement element) {
        return indexSymbols;
      }
    };
  }

  /**
   * Exposes the base constructors that take a PSI element, a bare name and a stream; the second
   * argument is null in every one of them.
   */
  private static final class NamedStub extends JSNamedObjectStubBase<JSNamedElement> {
    NamedStub(JSNamedElement psi, JSStubElementType<?, JSNamedElement> type) {
      super(psi, null, type);
    }

    NamedStub(String name, IStubElementType type) {
      super(name, null, type);
    }

    NamedStub(StubInputStream in, IStubElementType type) throws IOException {
      super(in, null, type);
    }

    @Override
    public JSNamedElement createPsi() {
      return null;
    }
  }

  /** An element that answers only its name, whatever else the interface declares. */
  private static JSNamedElement named(String name) {
    // Every method other than getName answers null, so a method with a primitive result would
    // throw when the null is unboxed.
    return (JSNamedElement)Proxy.newProxyInstance(JSNamedElement.class.getClassLoader(), new Class<?>[]{JSNamedElement.class},
                                                  (proxy, method, args) -> method.getName().equals("getName") ? name : null);
  }

  /**
   * Round-trips the stub through a byte array, with a null parent stub, so the assertions see only
   * what the stream carried.
   */
  private static NamedStub reread(NamedStub stub, JSStubElementType<NamedStub, JSNamedElement> type) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    stub.serialize(new StubOutputStream(bytes));
    return type.deserialize(new StubInputStream(new ByteArrayInputStream(bytes.toByteArray())), null);
  }

  /**
   * Collects the keys in the order index reports them; an empty list means the stub reported no
   * symbol.
   */
  private static List<String> indexed(NamedStub stub) {
    List<String> keys = new ArrayList<>();
    stub.index(new IndexSink() {
      @Override
      public <Psi extends PsiElement, K> void occurrence(StubIndexKey<K, Psi> indexKey, K value) {
        // Any occurrence sent to a key other than the symbol index fails the test at once.
        assertEquals(JSSymbolIndex2.KEY, indexKey);
        keys.add((String)value);
      }
    });
    return keys;
  }

  @Test
  void theElementTypeDecidesAndTheFlagIsKept() throws IOException {
    JSStubElementType<NamedStub, JSNamedElement> symbols = type(true);
    JSStubElementType<NamedStub, JSNamedElement> others = type(false);
    // Traces: under the symbol type, foo survives the round trip and is indexed as [foo]; under
    // the other type nothing is indexed; and a null name is not indexed even under the symbol
    // type.
    assertEquals(List.of("foo"), indexed(reread(symbols.createStub(named("foo"), null), symbols)));
    assertEquals(List.of(), indexed(reread(others.createStub(named("foo"), null), others)));
    assertEquals(List.of(), indexed(reread(symbols.createStub(named(null), null), symbols)));
  }

  @Test
  void aBareNameIsASymbolOnlyUnderAJavaScriptStubType() {
    // A stub made from a bare name under a JSStubElementType is indexed even though that type's
    // flag is false. The same name under a plain IStubElementType of the JavaScript language is
    // not indexed.
    assertEquals(List.of("bar"), indexed(new NamedStub("bar", type(false))));
    assertEquals(List.of(), indexed(new NamedStub("bar", new IStubElementType<>("OTHER", JavascriptLanguage.INSTANCE) { })));
  }
}
