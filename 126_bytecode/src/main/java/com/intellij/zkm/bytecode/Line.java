package com.intellij.zkm.bytecode;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One frame line of a stack trace, such as "\tat a.b.c(Foo.java:42)". As in
 * StackTraceElement, a line number of -2 means a native method and a negative one no number;
 * a null source file means an unknown source.
 */
class Line {
  private static final String AT_PREFIX = "\tat ";
  private static final String NATIVE_METHOD = "Native Method";
  private static final String UNKNOWN_SOURCE = "Unknown Source";
  private static final int NATIVE_LINE_NUMBER = -2;
  private static final Pattern FRAME_PATTERN = Pattern.compile("\tat (\\S+)\\.([^.\\s(]+)\\(([^()]*)\\)");
  private static final Pattern LOCATION_PATTERN = Pattern.compile("([^:]+)(?::(\\d+))?");

  private final String myClassName;
  private final String mySourceFile;
  private final String myMethodName;
  private final int myLineNumber;

  Line(@NotNull String className, @Nullable String sourceFile, @NotNull String methodName, int lineNumber) {
    myClassName = className;
    mySourceFile = sourceFile;
    myMethodName = methodName;
    myLineNumber = lineNumber;
  }

  /**
   * @return the frame of a line starting with "\tat ", or null for any other line
   * @throws FormatException when a line starting with "\tat " is not a frame
   */
  static @Nullable Line parse(@NotNull String line) throws FormatException {
    if (!line.startsWith(AT_PREFIX)) {
      return null;
    }
    Matcher frame = FRAME_PATTERN.matcher(line);
    if (!frame.matches()) {
      throw new FormatException("Not a stack frame: " + line);
    }
    String location = frame.group(3);
    if (location.equals(NATIVE_METHOD)) {
      return new Line(frame.group(1), null, frame.group(2), NATIVE_LINE_NUMBER);
    }
    if (location.equals(UNKNOWN_SOURCE)) {
      return new Line(frame.group(1), null, frame.group(2), -1);
    }
    Matcher source = LOCATION_PATTERN.matcher(location);
    if (!source.matches()) {
      throw new FormatException("Not a source location: " + line);
    }
    try {
      int lineNumber = source.group(2) == null ? -1 : Integer.parseInt(source.group(2));
      return new Line(frame.group(1), source.group(1), frame.group(2), lineNumber);
    }
    catch (NumberFormatException e) {
      throw new FormatException("Line number out of range: " + line);
    }
  }

  @NotNull String getClassName() {
    return myClassName;
  }

  @Nullable String getSourceFile() {
    return mySourceFile;
  }

  @NotNull String getMethodName() {
    return myMethodName;
  }

  int getLineNumber() {
    return myLineNumber;
  }

  /**
   * The frame line again, in the form parse reads.
   */
  @NotNull String format() {
    String location;
    if (myLineNumber == NATIVE_LINE_NUMBER) {
      location = NATIVE_METHOD;
    }
    else if (mySourceFile == null) {
      location = UNKNOWN_SOURCE;
    }
    else {
      location = myLineNumber >= 0 ? mySourceFile + ":" + myLineNumber : mySourceFile;
    }
    return AT_PREFIX + myClassName + "." + myMethodName + "(" + location + ")";
  }
}
