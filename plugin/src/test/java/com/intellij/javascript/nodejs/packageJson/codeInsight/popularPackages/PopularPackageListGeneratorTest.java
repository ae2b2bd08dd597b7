/*
 * Tests the generator that writes popular-node-packages.json. main reads package lines from the
 * file named by the system property HttpRequests.NPM_STAND_IN, keeps 1000 of them, adds required
 * packages and writes the result sorted by name. parseAll reads saved HTML pages from a
 * most-depended-upon-packages folder. tearDown clears that property so that one test's list cannot
 * leak into the next.
 */
package com.intellij.javascript.nodejs.packageJson.codeInsight.popularPackages;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.intellij.javascript.nodejs.packageJson.NodePackageBasicInfo;
import com.intellij.util.io.HttpRequests;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class PopularPackageListGeneratorTest {
  /**
   * JUnit injects a fresh temporary folder into this field for each test.
   */
  @TempDir Path tmp;

  @AfterEach
  void tearDown() {
    // Runs after every test, whether it passed or threw.
    System.clearProperty(HttpRequests.NPM_STAND_IN);
  }

  @Test
  void buildsTheListFromTheStandInPagesAndTopsUpTheRequiredPackages() throws Exception {
    List<String> lines = new ArrayList<>();
    for (int i = 0; i < 1010; i++) {
      // Each line is a name, a space, then a description: pkg-5 has only a badge and one word,
      // pkg-6 two sentences, and the rest an HTML entity, so pkg-0 reads "Package &amp; tool 0.".
      lines.add("pkg-" + i + (i == 5 ? " [![Build](https://ci/badge.svg)] Tool." : i == 6 ? " Fast. Small." : " Package &amp; tool " + i + "."));
    }
    // react comes after 1010 lines, past the 1000 taken from the pages.
    lines.add("react A JavaScript library for building user interfaces.");
    Path list = Files.write(tmp.resolve("packages.txt"), lines, StandardCharsets.UTF_8);
    System.setProperty(HttpRequests.NPM_STAND_IN, list.toString());
    // A relative path in the working directory; the finally block deletes it.
    File output = new File("popular-node-packages.json");
    try {
      PopularPackageListGenerator.main(new String[0]);
      JsonArray written = JsonParser.parseString(Files.readString(output.toPath())).getAsJsonArray();
      Map<String, String> entries = new HashMap<>();
      List<String> names = new ArrayList<>();
      for (JsonElement e : written) {
        JsonArray entry = e.getAsJsonArray();
        names.add(entry.get(0).getAsString());
        entries.put(entry.get(0).getAsString(), entry.size() > 1 ? entry.get(1).getAsString() : null);
      }
      // 1000 from the pages, then the 32 required ones they lack (react listed past them: its description comes from the registry)
      assertEquals(1000 + 32, written.size());
      // Entries are written sorted by name.
      assertEquals(names.stream().sorted().toList(), names);
      // The entity is decoded and the trailing period dropped, while pkg-6 keeps "Fast. Small."
      // whole.
      assertEquals("Package & tool 0", entries.get("pkg-0"));
      // A badge followed by a single word gives no description at all.
      assertNull(entries.get("pkg-5"));
      assertEquals("Fast. Small.", entries.get("pkg-6"));
      assertTrue(entries.containsKey("pkg-999"));
      // pkg-999 is the 1000th line, so pkg-1000 is the first one left out.
      assertFalse(entries.containsKey("pkg-1000"));
      assertEquals("A JavaScript library for building user interfaces.", entries.get("react"));
      assertTrue(entries.containsKey("svelte"));
      // svelte is a required package absent from the list, so it is written with no description.
      assertNull(entries.get("svelte"));
    }
    finally {
      Files.deleteIfExists(output.toPath());
    }
  }

  @Test
  void aShortPageIsRetriedAndTheRunFailsWhenItIsParsed() throws Exception {
    List<String> lines = new ArrayList<>();
    // 1007 names at 36 per page give 27 full pages (972) and a 28th page of 35, which is the count
    // the error reports.
    for (int i = 0; i < 1007; i++) lines.add("pkg-" + i);
    System.setProperty(HttpRequests.NPM_STAND_IN, Files.write(tmp.resolve("short.txt"), lines).toString());
    RuntimeException e = assertThrows(RuntimeException.class, () -> PopularPackageListGenerator.main(new String[0]));
    assertEquals("Unexpected parsed packages count. Actual: 35, expected: 36", e.getMessage());
  }

  @Test
  void parseAllReadsPagesInNumericOrderAndRejectsARepeatedName() throws Exception {
    Path dir = Files.createDirectories(tmp.resolve("most-depended-upon-packages"));
    // Page 10 is written before page 2 and "10" sorts before "2" as text, yet a0 from page 2 must
    // come first.
    Files.writeString(dir.resolve("10.html"), page("b", 0));
    Files.writeString(dir.resolve("2.html"), page("a", 0));
    List<NodePackageBasicInfo> infos = PopularPackageListGenerator.parseAll(tmp.toFile());
    // Two pages of 36 packages each.
    assertEquals(72, infos.size());
    assertEquals("a0", infos.get(0).getName());
    assertEquals("b0", infos.get(36).getName());

    // Page 11 starts at a35, which page 2 already holds (a0 to a35), so parsing fails on that
    // name.
    Files.writeString(dir.resolve("11.html"), page("a", 35));
    RuntimeException e = assertThrows(RuntimeException.class, () -> PopularPackageListGenerator.parseAll(tmp.toFile()));
    assertEquals("Duplicated name a35", e.getMessage());
  }

  private static String page(String prefix, int from) {
    StringBuilder packages = new StringBuilder();
    for (int i = from; i < from + 36; i++) {
      // Commas go only between entries.
      if (i > from) packages.append(',');
      packages.append("{\"name\":\"").append(prefix).append(i).append("\"}");
    }
    // The packages array sits in window.__context__ inside a script tag, the place the parser is
    // expected to read it from.
    return "<html><script integrity=\"sha512-x\">window.__context__ = {\"context\":{\"packages\":[" + packages + "]}}</script></html>";
  }
}
