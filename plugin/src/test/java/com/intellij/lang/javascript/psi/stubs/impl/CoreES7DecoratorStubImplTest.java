/*
 * Writes ES7DecoratorStubImpl to a StubOutputStream, reads it back through the stream constructor,
 * and checks what survived. Decorators are proxies answering only getName and getIndexingData. A
 * stub keeps indexing data only when it holds something, so empty data is null both before and
 * after the stream. createPsi on a read stub gives an ES7DecoratorImpl that takes its name and
 * data from the stub.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.psi.ecma6.ES7Decorator;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.typescript.psi.impl.ES7DecoratorImpl;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** A decorator stub keeps its name, and its indexing data only when there is some; both come back through the stub stream. */
class CoreES7DecoratorStubImplTest {
  private static ES7Decorator decorator(String name, JSElementIndexingData data) {
    return (ES7Decorator)Proxy.newProxyInstance(ES7Decorator.class.getClassLoader(), new Class<?>[]{ES7Decorator.class},
                                                (proxy, method, args) -> switch (method.getName()) {
                                                  case "getName" -> name;
                                                  case "getIndexingData" -> data;
                                                  default -> null;
                                                });
  }

  /** Writes the stub and a marker after it, reads the stub back and checks that the marker follows it. */
  private static ES7DecoratorStubImpl roundTrip(ES7DecoratorStubImpl stub) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    StubOutputStream out = new StubOutputStream(bytes);
    stub.serialize(out);
    // If the stub's reader takes fewer or more bytes than its writer put out, the marker read
    // below does not come back as end.
    out.writeName("end");
    StubInputStream in = new StubInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    // The stub is rebuilt from the stream alone, with a null parent.
    ES7DecoratorStubImpl read = new ES7DecoratorStubImpl(in, null);
    assertEquals("end", in.readNameString());
    return read;
  }

  @Test
  void aDecoratorWithIndexingDataKeepsItThroughTheStream() throws IOException {
    JSElementIndexingDataImpl data = new JSElementIndexingDataImpl();
    // One typedef makes the data non-empty, so the stub keeps it.
    data.addTypedef("Options", "string");
    ES7DecoratorStubImpl stub = new ES7DecoratorStubImpl(decorator("Component", data), null);

    ES7DecoratorStubImpl read = roundTrip(stub);
    assertEquals("Component", read.getName());
    assertNotNull(read.getIndexingData());
    // Typedefs come back as name-and-type pairs; List.copyOf turns the collection into a list for
    // comparison.
    assertEquals(List.of(Pair.create("Options", "string")), List.copyOf(read.getIndexingData().getTypedefs()));
    // the decorator made from the stub takes its name and data from it
    ES7Decorator psi = read.createPsi();
    assertInstanceOf(ES7DecoratorImpl.class, psi);
    assertEquals("Component", psi.getName());
    // The PSI hands out the stub's data object itself.
    assertSame(read.getIndexingData(), psi.getIndexingData());
  }

  @Test
  void emptyIndexingDataIsNotKeptAndWritesNothing() throws IOException {
    ES7DecoratorStubImpl stub = new ES7DecoratorStubImpl(decorator("Input", new JSElementIndexingDataImpl()), null);
    // A fresh JSElementIndexingDataImpl holds nothing, so the stub drops it as soon as it is
    // constructed.
    assertNull(stub.getIndexingData());

    ES7DecoratorStubImpl read = roundTrip(stub);
    assertEquals("Input", read.getName());
    // Nothing was written for the data, and the marker still follows the stub directly.
    assertNull(read.getIndexingData());
  }
}
