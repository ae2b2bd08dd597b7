package com.intellij.lang.ruby.rbs.util;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class RbsFqnTest {
  @Test
  void joinAndNormalizeDropEverythingBeforeTheLastAbsoluteComponent() {
    Fqn fqn = Fqn.of("A", "::B", "C");
    assertEquals("::B::C", fqn.join());
    assertEquals("B::C", fqn.join(true));
    assertTrue(fqn.isTopLevel());
    assertEquals(Fqn.of(List.of("B::C")), fqn.normalize());
    assertEquals(Fqn.of("B", "C"), Fqn.of("::B::C").split());
    assertTrue(Fqn.of("A", "B").isEquivalentTo(Fqn.of("A::B")));
    assertNotEquals(Fqn.of("A", "B"), Fqn.of("A::B"));
    assertEquals("C", fqn.getName());
  }

  @Test
  void emptyOrNullComponentsGiveInvalid() {
    assertSame(Fqn.INVALID, Fqn.of("A", ""));
    assertSame(Fqn.INVALID, Fqn.of((String)null));
    assertSame(Fqn.INVALID, Fqn.of(List.of()));
    assertSame(Fqn.INVALID, Fqn.of("A").getParent());
    assertSame(Fqn.INVALID, Fqn.concat(Fqn.of("A"), ""));
    assertSame(Fqn.INVALID, Fqn.concat(Fqn.INVALID, "B"));
    assertThrows(UnsupportedOperationException.class, Fqn.INVALID::getName);
    assertEquals(Fqn.of("A", "B", "C"), Fqn.concat(Fqn.of("A"), "B", "C"));
  }

  @Test
  void relativeNamesFollowTheNesting() {
    Fqn target = Fqn.of("A", "B", "C");
    Fqn nesting = Fqn.of("A", "B");
    assertEquals("C", target.getShortestRelativeQualifiedName(nesting));
    assertEquals("B::C", target.getShortestRelativeQualifiedName(Fqn.of("A", "X")));
    assertEquals(List.of("C", "B::C", "A::B::C", "::A::B::C"), target.getSortedRelativeQualifiedNames(nesting));
    assertEquals(List.of("::A::B"), Fqn.of("::A", "B").getSortedRelativeQualifiedNames(nesting));
  }

  @Test
  void serializationRoundTripKeepsComponentsAndInvalid() throws IOException {
    for (Fqn fqn : List.of(Fqn.of("::A", "B"), Fqn.INVALID)) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      Fqn.serialize(fqn, new DataOutputStream(bytes));
      Fqn read = Fqn.deserialize(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
      assertEquals(fqn, read);
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    Fqn.serialize(Fqn.INVALID, new DataOutputStream(bytes));
    assertSame(Fqn.INVALID, Fqn.deserialize(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))));
  }
}
