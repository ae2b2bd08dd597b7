// Stand-in for the host: the base of the host's tests, with the checks they share.
package com.intellij.testFramework;

import org.jetbrains.annotations.NotNull;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

public abstract class UsefulTestCase {
  /** The running test's name without its "test" prefix, read from the innermost test method on the stack. */
  protected @NotNull String getTestName(boolean lowercaseFirstLetter) {
    Optional<String> method = StackWalker.getInstance().walk(frames -> frames
      .map(StackWalker.StackFrame::getMethodName)
      .filter(name -> name.startsWith("test") && name.length() > 4)
      .findFirst());
    String name = method.map(m -> m.substring(4)).orElse("");
    if (lowercaseFirstLetter && !name.isEmpty()) name = Character.toLowerCase(name.charAt(0)) + name.substring(1);
    return name;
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
