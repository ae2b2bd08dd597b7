// Stand-in for the host: the base of the host's tests, with the checks they share.
package com.intellij.testFramework;

import org.jetbrains.annotations.NotNull;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

/**
 * Unlike the platform class, this stub does not extend JUnit's TestCase, and its asserts throw a
 * plain AssertionError.
 */
public abstract class UsefulTestCase {
  /** The running test's name without its "test" prefix, read from the innermost test method on the stack. */
  protected @NotNull String getTestName(boolean lowercaseFirstLetter) {
    // Unlike the platform class, which takes the name JUnit gives the test, this stub takes the
    // first stack frame whose method name is "test" followed by at least one more character. So
    // testFooBar gives FooBar, or fooBar when lowercased, and a call outside such a method gives
    // an empty name.
    Optional<String> method = StackWalker.getInstance().walk(frames -> frames
      .map(StackWalker.StackFrame::getMethodName)
      .filter(name -> name.startsWith("test") && name.length() > 4)
      .findFirst());
    String name = method.map(m -> m.substring(4)).orElse("");
    if (lowercaseFirstLetter && !name.isEmpty()) name = Character.toLowerCase(name.charAt(0)) + name.substring(1);
    return name;
  }

  /** Prepares the test; nothing to prepare here. */
  protected void setUp() throws Exception {
  }

  /** Cleans up after the test; nothing to clean here. */
  protected void tearDown() throws Exception {
  }

  public static void assertNotNull(Object object) {
    assertNotNull(null, object);
  }

  public static void assertNotNull(String message, Object object) {
    if (object == null) throw new AssertionError(message == null ? "expected a value" : message);
  }

  public static void assertTrue(String message, boolean condition) {
    if (!condition) throw new AssertionError(message);
  }

  public static void assertNotEmpty(Collection<?> collection) {
    if (collection == null || collection.isEmpty()) throw new AssertionError("expected a non-empty collection");
  }

  @SafeVarargs
  public static <T> void assertContainsElements(@NotNull Collection<? extends T> collection, T... expected) {
    for (T t : expected) {
      if (!collection.contains(t)) throw new AssertionError(collection + " lacks " + t);
    }
  }

  @SafeVarargs
  public static <T> void assertDoesntContain(@NotNull Collection<? extends T> collection, T... notExpected) {
    for (T t : notExpected) {
      if (collection.contains(t)) throw new AssertionError(collection + " holds " + t);
    }
  }

  /** Fails unless the collection holds the expected elements in any order. */
  @SafeVarargs
  public static <T> void assertSameElements(@NotNull Collection<? extends T> collection, T... expected) {
    if (!new java.util.HashSet<T>(collection).equals(new java.util.HashSet<>(List.of(expected))) || collection.size() != expected.length) {
      throw new AssertionError("expected " + List.of(expected) + " but was " + collection);
    }
  }

  public static void assertEquals(int expected, int actual) {
    if (expected != actual) throw new AssertionError("expected: " + expected + " but was: " + actual);
  }

  public static void assertSize(int expectedSize, @NotNull Collection<?> collection) {
    if (collection.size() != expectedSize) {
      throw new AssertionError("expected size " + expectedSize + " but was " + collection.size() + ": " + collection);
    }
  }

  /** Fails unless the text has the file's lines (both trimmed first when asked). */
  public static void assertSameLinesWithFile(@NotNull String filePath, @NotNull String actualText, boolean trimBeforeComparing) {
    String expected;
    try {
      expected = Files.readString(Path.of(filePath));
    }
    catch (IOException e) {
      throw new AssertionError("cannot read " + filePath, e);
    }
    List<String> expectedLines = expected.lines().map(line -> trimBeforeComparing ? line.trim() : line).toList();
    List<String> actualLines = actualText.lines().map(line -> trimBeforeComparing ? line.trim() : line).toList();
    String expectedJoined = String.join("\n", expectedLines);
    String actualJoined = String.join("\n", actualLines);
    if (trimBeforeComparing) {
      expectedJoined = expectedJoined.trim();
      actualJoined = actualJoined.trim();
    }
    if (!expectedJoined.equals(actualJoined)) {
      throw new AssertionError("text differs from " + filePath + ":\n" + actualText);
    }
  }
}
