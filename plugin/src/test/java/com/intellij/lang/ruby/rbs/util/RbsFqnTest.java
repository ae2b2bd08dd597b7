/*
 * Checks how the Fqn value type handles absolute components, invalid parts, equivalence, relative
 * names and stream serialization.
 */
package com.intellij.lang.ruby.rbs.util;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RbsFqnTest {
  @Test
  void absoluteComponentDropsWhatPrecedesIt() {
    // The absolute component ::B discards the A before it. join keeps the leading ::, join(true)
    // drops it, normalize folds everything into one component, and split breaks that back into B
    // and C.
    Fqn fqn = Fqn.of("A", "::B", "C");
    assertEquals("::B::C", fqn.join());
    assertEquals("B::C", fqn.join(true));
    assertTrue(fqn.isTopLevel());
    assertEquals(Fqn.of("B::C"), fqn.normalize());
    assertEquals(Fqn.of("B", "C"), fqn.split());
  }

  @Test
  void invalidParts() {
    // Each invalid case gives the INVALID singleton itself, including the parent of a
    // one-component name and operations applied to INVALID.
    assertSame(Fqn.INVALID, Fqn.of(""));
    assertSame(Fqn.INVALID, Fqn.of("A", (String)null));
    assertSame(Fqn.INVALID, Fqn.concat(Fqn.INVALID, "B"));
    assertSame(Fqn.INVALID, Fqn.of("A").getParent());
    assertSame(Fqn.INVALID, Fqn.INVALID.normalize());
  }

  @Test
  void equivalenceIgnoresHowTheNameIsSplit() {
    // Equivalence compares the joined name and ignores a leading ::, while equals also compares
    // how the components are divided.
    assertTrue(Fqn.of("A", "B").isEquivalentTo(Fqn.of("A::B")));
    assertFalse(Fqn.of("A", "B").equals(Fqn.of("A::B")));
    assertTrue(Fqn.of("::A").isEquivalentTo("A"));
  }

  @Test
  void relativeNamesInNesting() {
    Fqn target = Fqn.of("A", "B", "C");
    // From A::B only C is needed; from A::X the shared A makes B::C enough.
    assertEquals("C", target.getShortestRelativeQualifiedName(Fqn.of("A", "B")));
    assertEquals("B::C", target.getShortestRelativeQualifiedName(Fqn.of("A", "X")));
    // The list runs from the shortest form to the absolute form, while a name given as top-level
    // offers only its absolute spelling.
    assertEquals(List.of("C", "B::C", "A::B::C", "::A::B::C"), target.getSortedRelativeQualifiedNames(Fqn.of("A", "B")));
    assertEquals(List.of("::A::B"), Fqn.of("::A", "B").getSortedRelativeQualifiedNames(Fqn.of("A")));
  }

  @Test
  void dataSerializationRoundTrip() throws IOException {
    // Both values go into one stream and come back in the same order, with INVALID returning as
    // the singleton.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    Fqn.serialize(Fqn.of("Foo", "Bar"), out);
    Fqn.serialize(Fqn.INVALID, out);
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    assertEquals(Fqn.of("Foo", "Bar"), Fqn.deserialize(in));
    assertSame(Fqn.INVALID, Fqn.deserialize(in));
  }
}
