/*
 * Turns types, record members and their parts into a flat character form and reads them back from
 * a CharacterIterator in the same order. Each value is self-delimiting: an int is its digits
 * followed by a terminator, a string is its length followed by its characters, and a boolean is a
 * single '1' or '0'. Types and members are written as their runtime class name followed by their
 * own payload, and reflection on that name picks the reader. Reads must mirror writes field by
 * field. Any mismatch ends in JSTypeDeserializationException, which nested readers let pass
 * through unchanged.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.openapi.util.Segment;
import com.intellij.openapi.util.TextRange;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.CharacterIterator;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Writes types to, and reads them back from, the text form stored in indexes.
 */
public final class JSTypeSerializer {
  /**
   * Ends every int, so readInt knows where the digits stop; Integer text never contains this
   * character.
   */
  private static final char INT_END = '\u001d';

  /** A string: its length, then its characters. */
  public static final JSTypeStreamSerializer<String> STRING = new JSTypeStreamSerializer<>() {
    @Override
    public String read(@NotNull JSTypeSource typeSource, @NotNull CharacterIterator inputStream) {
      return readString(inputStream);
    }

    @Override
    public void write(String value, @NotNull StringBuilder outputStream) {
      writeString(value, outputStream);
    }
  };

  public static final ListJSTypeStreamSerializer<String> STRING_LIST = new ListJSTypeStreamSerializer<>(STRING);

  /**
   * A type: the name of its class, then what its serialize writes; read back through the class's static
   * deserialize(CharacterIterator) or its (JSTypeSource, CharacterIterator) constructor.
   */
  public static final JSTypeStreamSerializer<JSType> TYPE_SERIALIZER = new JSTypeStreamSerializer<>() {
    @Override
    public JSType read(@NotNull JSTypeSource typeSource, @NotNull CharacterIterator inputStream) {
      String className = readString(inputStream);
      try {
        // Uses this class's own loader and initializes the class, so any static state the reader
        // relies on is ready.
        Class<?> typeClass = Class.forName(className, true, JSTypeSerializer.class.getClassLoader());
        // A static deserialize(CharacterIterator) comes first; note that it gets only the
        // iterator, not typeSource.
        for (Method method : typeClass.getDeclaredMethods()) {
          if (method.getName().equals("deserialize") && Modifier.isStatic(method.getModifiers()) &&
              method.getParameterCount() == 1 && method.getParameterTypes()[0] == CharacterIterator.class) {
            method.setAccessible(true);
            return (JSType)method.invoke(null, inputStream);
          }
        }
        // The fallback is a (JSTypeSource, CharacterIterator) constructor. A class with neither
        // reader throws NoSuchMethodException here, which the catch below turns into a
        // deserialization error.
        Constructor<?> constructor = typeClass.getDeclaredConstructor(JSTypeSource.class, CharacterIterator.class);
        constructor.setAccessible(true);
        return (JSType)constructor.newInstance(typeSource, inputStream);
      }
      catch (ReflectiveOperationException | ClassCastException e) {
        // Reflection wraps whatever the reader throws, so a JSTypeDeserializationException from a
        // nested read is unwrapped and rethrown as it was. A missing class, a missing reader or a
        // non-JSType result becomes a new error naming the class.
        Throwable cause = e.getCause();
        if (cause instanceof JSTypeDeserializationException) throw (JSTypeDeserializationException)cause;
        throw new JSTypeDeserializationException("cannot read a type of " + className);
      }
    }

    @Override
    public void write(JSType value, @NotNull StringBuilder outputStream) {
      // The runtime class name comes first so read can find the class; renaming a class makes
      // previously stored text unreadable.
      writeString(value.getClass().getName(), outputStream);
      value.serialize(outputStream);
    }
  };

  /** A type or null: a presence flag, then the type. */
  public static final JSTypeStreamSerializer<JSType> NULLABLE_TYPE_SERIALIZER = new JSTypeStreamSerializer<>() {
    @Override
    public JSType read(@NotNull JSTypeSource typeSource, @NotNull CharacterIterator inputStream) {
      // Example: "0" reads as null; "1" followed by a full type reads that type.
      return readBoolean(inputStream) ? TYPE_SERIALIZER.read(typeSource, inputStream) : null;
    }

    @Override
    public void write(JSType value, @NotNull StringBuilder outputStream) {
      writeBoolean(value != null, outputStream);
      if (value != null) TYPE_SERIALIZER.write(value, outputStream);
    }
  };

  public static final ListJSTypeStreamSerializer<JSType> TYPES_SERIALIZER = new ListJSTypeStreamSerializer<>(TYPE_SERIALIZER);

  /**
   * A member of a record type: the name of its class, then what its serialize(StringBuilder) writes; read back
   * through the class's static deserialize(JSTypeSource, CharacterIterator).
   */
  public static final JSTypeStreamSerializer<JSRecordType.TypeMember> TYPE_MEMBER_SERIALIZER = new JSTypeStreamSerializer<>() {
    @Override
    public JSRecordType.TypeMember read(@NotNull JSTypeSource typeSource, @NotNull CharacterIterator inputStream) {
      String className = readString(inputStream);
      try {
        Class<?> memberClass = Class.forName(className, true, JSTypeSerializer.class.getClassLoader());
        // Unlike types, members have no constructor fallback: getDeclaredMethod requires the
        // static two-argument deserialize on the class itself.
        Method method = memberClass.getDeclaredMethod("deserialize", JSTypeSource.class, CharacterIterator.class);
        method.setAccessible(true);
        return (JSRecordType.TypeMember)method.invoke(null, typeSource, inputStream);
      }
      catch (ReflectiveOperationException | ClassCastException e) {
        Throwable cause = e.getCause();
        if (cause instanceof JSTypeDeserializationException) throw (JSTypeDeserializationException)cause;
        throw new JSTypeDeserializationException("cannot read a member of " + className);
      }
    }

    @Override
    public void write(JSRecordType.TypeMember value, @NotNull StringBuilder outputStream) {
      writeString(value.getClass().getName(), outputStream);
      try {
        // getMethod finds only a public serialize(StringBuilder). The class name has already been
        // appended by the time this call runs.
        value.getClass().getMethod("serialize", StringBuilder.class).invoke(value, outputStream);
      }
      catch (ReflectiveOperationException e) {
        throw new JSTypeDeserializationException("cannot write a member of " + value.getClass().getName());
      }
    }
  };

  /**
   * The members of a record type. Members whose class cannot write itself (those that need their source
   * element, such as computed names) are left out.
   */
  public static final JSTypeStreamSerializer<List<JSRecordType.TypeMember>> TYPE_MEMBERS_SERIALIZER = new JSTypeStreamSerializer<>() {
    private final ListJSTypeStreamSerializer<JSRecordType.TypeMember> myList = new ListJSTypeStreamSerializer<>(TYPE_MEMBER_SERIALIZER);

    @Override
    public List<JSRecordType.TypeMember> read(@NotNull JSTypeSource typeSource, @NotNull CharacterIterator inputStream) {
      return myList.read(typeSource, inputStream);
    }

    @Override
    public void write(List<JSRecordType.TypeMember> value, @NotNull StringBuilder outputStream) {
      // Filtering happens before the list is written, so the stored count matches the number of
      // members actually written and the reader stays aligned.
      List<JSRecordType.TypeMember> writable = new ArrayList<>(value.size());
      for (JSRecordType.TypeMember member : value) {
        if (isWritable(member.getClass())) writable.add(member);
      }
      myList.write(writable, outputStream);
    }

    private boolean isWritable(@NotNull Class<?> memberClass) {
      try {
        // Checks the same two methods the member reader and writer look up: a public serialize,
        // and a static deserialize declared on the class itself, not inherited.
        memberClass.getMethod("serialize", StringBuilder.class);
        Method read = memberClass.getDeclaredMethod("deserialize", JSTypeSource.class, CharacterIterator.class);
        return Modifier.isStatic(read.getModifiers());
      }
      catch (NoSuchMethodException e) {
        return false;
      }
    }
  };

  private JSTypeSerializer() {
  }

  public static void writeBoolean(boolean value, @NotNull StringBuilder outputStream) {
    outputStream.append(value ? '1' : '0');
  }

  public static boolean readBoolean(@NotNull CharacterIterator inputStream) {
    char c = inputStream.current();
    // Anything else, including the end of input (DONE), is rejected, and the iterator advances
    // only after a valid flag.
    if (c != '1' && c != '0') throw new JSTypeDeserializationException("expected a boolean");
    inputStream.next();
    return c == '1';
  }

  /** Decimal digits closed by a terminator. */
  public static void writeInt(int value, @NotNull StringBuilder outputStream) {
    outputStream.append(value).append(INT_END);
  }

  public static int readInt(@NotNull CharacterIterator inputStream) {
    StringBuilder digits = new StringBuilder();
    // Collects characters up to the terminator; reaching DONE first means the input ended in the
    // middle of a number.
    for (char c = inputStream.current(); c != INT_END; c = inputStream.next()) {
      if (c == CharacterIterator.DONE) throw new JSTypeDeserializationException("expected a number");
      digits.append(c);
    }
    // Steps past the terminator so the next read starts on fresh data.
    inputStream.next();
    try {
      // A leading '-' parses, so negatives round-trip. Empty digits, meaning the terminator came
      // first, fail to parse and are reported as a missing number.
      return Integer.parseInt(digits.toString());
    }
    catch (NumberFormatException e) {
      throw new JSTypeDeserializationException("expected a number");
    }
  }

  public static void writeString(@NotNull String value, @NotNull StringBuilder outputStream) {
    writeInt(value.length(), outputStream);
    outputStream.append(value);
  }

  public static @NotNull String readString(@NotNull CharacterIterator inputStream) {
    // The length, not a delimiter, bounds the string, so its characters may include anything, even
    // the int terminator. Example: "abc" is stored as "3", the terminator, then "abc".
    int length = readInt(inputStream);
    StringBuilder value = new StringBuilder(length);
    for (int i = 0; i < length; i++) {
      char c = inputStream.current();
      if (c == CharacterIterator.DONE) throw new JSTypeDeserializationException("string cut short");
      value.append(c);
      inputStream.next();
    }
    return value.toString();
  }

  /** A text range: its start and end offsets. */
  public static void writeSegment(@NotNull Segment segment, @NotNull StringBuilder outputStream) {
    writeInt(segment.getStartOffset(), outputStream);
    writeInt(segment.getEndOffset(), outputStream);
  }

  public static @NotNull Segment readSegment(@NotNull CharacterIterator inputStream) {
    int start = readInt(inputStream);
    int end = readInt(inputStream);
    // Example: a stored start of 5 and end of 3 is rejected, as is any negative start; start equal
    // to end gives an empty range.
    if (start < 0 || end < start) throw new JSTypeDeserializationException("expected a text range");
    return new TextRange(start, end);
  }

  public static void writeTypeContext(@NotNull JSTypeContext context, @NotNull StringBuilder outputStream) {
    // Stored by ordinal, so reordering or inserting JSTypeContext constants changes what
    // previously stored text means.
    writeInt(context.ordinal(), outputStream);
  }

  public static @NotNull JSTypeContext readTypeContext(@NotNull CharacterIterator inputStream) {
    int ordinal = readInt(inputStream);
    JSTypeContext[] values = JSTypeContext.values();
    // Guards the array index: with three constants, for example, only 0 to 2 are accepted.
    if (ordinal < 0 || ordinal >= values.length) throw new JSTypeDeserializationException("expected a type context");
    return values[ordinal];
  }

  /**
   * Reads and writes one kind of value of the text form.
   */
  public interface JSTypeStreamSerializer<T> {
    /**
     * typeSource is handed down so nested reads can build their types with it.
     */
    T read(@NotNull JSTypeSource typeSource, @NotNull CharacterIterator inputStream);

    void write(T value, @NotNull StringBuilder outputStream);
  }

  /**
   * The text form does not hold what the reader expects.
   */
  public static class JSTypeDeserializationException extends RuntimeException {
    public JSTypeDeserializationException() {
      super("malformed type text");
    }

    public JSTypeDeserializationException(String message) {
      super(message);
    }
  }
}
