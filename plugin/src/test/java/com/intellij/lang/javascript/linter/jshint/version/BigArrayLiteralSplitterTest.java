package com.intellij.lang.javascript.linter.jshint.version;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import static org.junit.jupiter.api.Assertions.*;

/** The build-time tool that rewrites long integer array literals of a script as a function that builds them. */
class BigArrayLiteralSplitterTest {
  private static String ints(int count) {
    return IntStream.range(0, count).mapToObj(Integer::toString).collect(Collectors.joining(", "));
  }

  private static String split(Path dir, String text) throws IOException {
    Path file = dir.resolve("table.js");
    Files.writeString(file, text);
    BigArrayLiteralSplitter.main(new String[]{file.toString()});
    assertEquals(text, Files.readString(file));
    return Files.readString(dir.resolve("table.js.out"));
  }

  @Test
  void longArrayBecomesAFunctionBuildingIt(@TempDir Path dir) throws IOException {
    String out = split(dir, "var big = [" + ints(1001) + "];\nvar small = [1, 2, 3];\n");
    assertTrue(out.startsWith("var big = (function () {\n  var a = new Array(1001);\n  var str = '0,1,2,"), out);
    assertTrue(out.endsWith(",999,1000';\n  var aStr = str.split(',');\n  var len = aStr.length;\n" +
                            "  for (var i = 0; i < len; i++) {\n    a[i] = parseInt(aStr[i], 10);\n  }\n  return a;\n})();\n" +
                            "var small = [1, 2, 3];\n"), out);
  }

  @Test
  void keepsWhatItCannotOrNeedNotSplit(@TempDir Path dir) throws IOException {
    // exactly 1000 values, a nested literal, a non-integer, an empty literal and an unclosed one stay as they are
    String text = "a = [" + ints(1000) + "];\nb = [1, [2]];\nc = [" + ints(1200) + ", x];\nd = [];\ne = [1, 2";
    assertEquals(text, split(dir, text));
  }
}
