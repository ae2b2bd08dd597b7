/*
 * Looks up the file-based index by its class among the registered extensions and checks its name.
 * It then writes two value lists one after another into a single byte stream through the index's
 * value externalizer. Reading them back in the same order must give equal lists, so each save
 * writes exactly the bytes its read consumes.
 */
package com.intellij.lang.ruby.rbs.psi.index;

import com.intellij.lang.ruby.rbs.util.Fqn;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.util.io.DataExternalizer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RbsDeclarationFqnIndexTest {
  private static final ExtensionPointName<Object> FILE_BASED_INDEX = ExtensionPointName.create("com.intellij.fileBasedIndex");

  @Test
  void declaredNamesSurviveStorage() throws IOException {
    // findExtensionOrFail throws if no extension of this class is registered, so the test also
    // checks that the index is registered.
    RbsDeclarationFqnIndex index = FILE_BASED_INDEX.findExtensionOrFail(RbsDeclarationFqnIndex.class);
    assertEquals("rbs.declaration.fqn", index.getName().toString());

    DataExternalizer<List<Fqn>> externalizer = index.getValueExternalizer();
    // Foo::Bar appears twice. List equality below therefore requires that duplicates and order
    // both survive the round trip.
    List<Fqn> names = List.of(Fqn.of("Foo", "Bar"), Fqn.of("::Baz"), Fqn.of("Foo", "Bar"));
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    externalizer.save(out, names);
    // An empty list written after a non-empty one checks that the empty case is encoded and that
    // reading the first list stops at its own end.
    externalizer.save(out, List.of());
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    assertEquals(names, externalizer.read(in));
    assertEquals(List.of(), externalizer.read(in));
  }
}
