/*
 * Checks ListJSTypeStreamSerializer. It writes each item through an item serializer and adds the
 * separators and the closing terminator itself. On reading, it collects items until the terminator
 * and throws when an item is followed by anything else.
 */
package com.intellij.lang.javascript.psi.types;

import org.junit.jupiter.api.Test;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The list form of the type index text: items split by \u001f and closed by \u001e. */
class JSTypeListSerializationTest {
  /** Reads one letter a name; the list serializer leaves the separator to the list. */
  private static final JSTypeSerializer.JSTypeStreamSerializer<String> NAME = new JSTypeSerializer.JSTypeStreamSerializer<>() {
    @Override
    public String read(JSTypeSource typeSource, CharacterIterator inputStream) {
      StringBuilder sb = new StringBuilder();
      // Stops at the first non-letter without consuming it, so the list reader sees the separator
      // or terminator next.
      for (char c = inputStream.current(); Character.isLetter(c); c = inputStream.next()) sb.append(c);
      return sb.toString();
    }

    @Override
    public void write(String value, StringBuilder outputStream) {
      outputStream.append(value);
    }
  };

  private final ListJSTypeStreamSerializer<String> serializer = new ListJSTypeStreamSerializer<>(NAME);
  private final JSTypeSource source = new JSTypeSource(null, null, JSTypeSource.SourceLanguage.TS, true);

  @Test
  void listsRoundTripAndReadingStopsAfterTheTerminator() {
    StringBuilder out = new StringBuilder();
    serializer.write(List.of("Foo", "bar"), out);
    serializer.write(List.of(), out);
    // Foo and bar are split once and the list is closed; the empty list is written as its
    // terminator alone.
    assertEquals("Foo\u001fbar\u001e\u001e", out.toString());

    StringCharacterIterator in = new StringCharacterIterator(out + "rest");
    assertEquals(List.of("Foo", "bar"), serializer.read(source, in));
    assertEquals(List.of(), serializer.read(source, in));
    // Each read consumed exactly one list including its terminator, so the iterator stands on the
    // first letter of "rest".
    assertEquals('r', in.current());
  }

  @Test
  void anItemNotFollowedByASeparatorIsMalformed() {
    // Foo is read, then ';' is neither separator nor terminator, so reading fails before bar.
    JSTypeSerializer.JSTypeDeserializationException e = assertThrows(JSTypeSerializer.JSTypeDeserializationException.class,
      () -> serializer.read(source, new StringCharacterIterator("Foo;bar\u001e")));
    assertEquals("expected separator", e.getMessage());
  }
}
