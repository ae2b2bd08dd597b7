/*
 * Runs JscsDocGenerator's main on an HTML rules page and compares what it prints. Each h3 that
 * carries an id opens an option element keyed by that id. Every line up to the next such heading,
 * including an h3 without an id, goes into its CDATA description. Content before the first option
 * is dropped.
 */
package com.intellij.lang.javascript.linter.jscs.config;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** The build-time tool that turns the JSCS rules page into option descriptions. */
class JscsDocGeneratorTest {
  @Test
  void eachOptionHeadingOpensADescription(@TempDir Path dir) throws IOException {
    Path html = dir.resolve("rules.html");
    Files.writeString(html, String.join("\n",
      "<h1>Rules</h1>",
      "<p>dropped: before the first option</p>",
      "<h3 id=\"esnext\">esnext</h3>",
      "<p>ES6 syntax.</p>",
      "<h3>notAnOption</h3>",
      "<h3 id=\"es3\">es3</h3>",
      "<p>ES3 words.</p>"));
    PrintStream out = System.out;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // main writes to System.out, so output is captured in a UTF-8 buffer with autoflush on.
    System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
    try {
      JscsDocGenerator.main(new String[]{html.toString()});
    }
    finally {
      // Restoring in finally keeps a failing main from leaving later tests writing into this
      // buffer.
      System.setOut(out);
    }
    // Each HTML line keeps its newline inside the description. The option elements follow one
    // another with no separator, and a single line separator ends the output.
    assertEquals("<option key=\"esnext\">\n<description><![CDATA[<p>ES6 syntax.</p>\n<h3>notAnOption</h3>\n]]></description></option>" +
                 "<option key=\"es3\">\n<description><![CDATA[<p>ES3 words.</p>\n]]></description></option>" + System.lineSeparator(),
                 bytes.toString(StandardCharsets.UTF_8));
  }
}
