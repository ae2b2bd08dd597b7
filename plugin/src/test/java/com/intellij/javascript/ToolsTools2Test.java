package com.intellij.javascript;

import com.intellij.javascript.jest.JestRunSettings;
import com.intellij.javascript.jest.JestUtil;
import com.intellij.javascript.jest.scope.JestScopeKind;
import com.intellij.javascript.testing.CoverageProjectDataLoader;
import com.intellij.rt.coverage.data.LineData;
import com.intellij.rt.coverage.data.ProjectData;
import org.jdom.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** JavaScript test tools: a Jest run configuration's settings stored as XML, and an LCOV report read into coverage data. */
class ToolsTools2Test {
  @Test
  void jestSettingsSurviveTheirXmlAndOnlyTheScopeDecidesWhatIsStored() {
    JestRunSettings suite = JestRunSettings.builder()
      .setConfigFilePath("/p/jest.config.js").setWorkingDir("/p").setJestOptions("--ci")
      .setScopeKind(JestScopeKind.SUITE).setTestFilePath("/p/a.test.js").setTestNames(List.of("outer", "inner"))
      .build();
    Element element = new Element("configuration");
    JestUtil.writeXml(element, suite);
    JestRunSettings read = JestUtil.readXml(element);
    assertEquals(JestScopeKind.SUITE, read.getScopeKind());
    assertEquals(List.of("outer", "inner"), read.getTestNames());
    assertEquals(new File("/p/a.test.js").getPath(), read.getTestFileSystemDependentPath());
    assertEquals(new File("/p/jest.config.js").getPath(), read.getConfigFileSystemDependentPath());
    assertEquals("--ci", read.getJestOptions());

    // for a whole test file the names are not stored; an unknown or missing scope is read as "all tests"
    Element fileOnly = new Element("configuration");
    JestUtil.writeXml(fileOnly, suite.toBuilder().setScopeKind(JestScopeKind.TEST_FILE).build());
    assertNull(fileOnly.getChild("test-names"));
    assertEquals(JestScopeKind.TEST_FILE, JestUtil.readXml(fileOnly).getScopeKind());
    assertTrue(JestUtil.readXml(fileOnly).getTestNames().isEmpty());
    Element unknown = new Element("configuration");
    unknown.addContent(new Element("scope-kind").setAttribute("value", "EVERYTHING"));
    assertEquals(JestScopeKind.ALL, JestUtil.readXml(unknown).getScopeKind());
    assertEquals(JestScopeKind.ALL, JestUtil.readXml(new Element("configuration")).getScopeKind());
  }

  @Test
  void testNamesAreEscapedForJestsRegexExceptTheIgnoredCharacters() {
    assertEquals("a\\.b\\(c\\)", JestUtil.escapeJavaScriptRegex("a.b(c)", ""));
    assertEquals("a\\\\b\\.c", JestUtil.escapeJavaScriptRegex("a\\b.c", ""));
    assertEquals("x(y)\\?", JestUtil.escapeJavaScriptRegex("x(y)?", "()"));
    assertTrue(JestUtil.isJestConfigFile("jest.config"));
    assertFalse(JestUtil.isJestConfigFile("jest.config.js"));
  }

  @Test
  void lcovReportGivesEachFileItsLinesByNumber(@TempDir Path dir) throws IOException {
    Path lcov = dir.resolve("lcov.info");
    Files.writeString(lcov, "TN:\nSF:src/a.js\nFN:1,f\nDA:1,1\nDA:4,0\nDA:2,5\nLF:3\nLH:2\nend_of_record\n"
                            + "SF:src/a.js\nDA:2,1\nend_of_record\n");
    ProjectData data = CoverageProjectDataLoader.readProjectData(lcov.toFile(), dir.toFile(), null);
    Object[] lines = data.getClassData(dir.resolve("src/a.js").toFile().getAbsolutePath().replace('\\', '/')).getLines();
    assertEquals(5, lines.length);
    assertNull(lines[0]);
    assertNull(lines[3]);
    assertEquals(1, ((LineData)lines[1]).getHits());
    assertEquals(6, ((LineData)lines[2]).getHits());
    assertEquals(0, ((LineData)lines[4]).getHits());
    assertEquals(4, ((LineData)lines[4]).getLineNumber());
  }

  @Test
  void aFileUnderALinkedBasePathIsAlsoFoundUnderThatPath(@TempDir Path dir) throws IOException {
    Path real = Files.createDirectories(dir.resolve("data/p"));
    Path link = Files.createSymbolicLink(dir.resolve("home-p"), real);
    Path lcov = dir.resolve("lcov.info");
    String realFile = real.toRealPath().resolve("src/a.js").toString();
    Files.writeString(lcov, "SF:" + realFile + "\nDA:1,2\nend_of_record\n");
    ProjectData data = CoverageProjectDataLoader.readProjectData(lcov.toFile(), link.toFile(), null);
    Object[] underReal = data.getClassData(realFile).getLines();
    Object[] underLink = data.getClassData(link.resolve("src/a.js").toFile().getAbsolutePath()).getLines();
    assertSame(underReal, underLink);
    assertEquals(2, ((LineData)underLink[1]).getHits());

    // a sibling directory that only shares the prefix is not taken for the base path
    Path sibling = Files.createDirectories(dir.resolve("data/p2"));
    String siblingFile = sibling.toRealPath().resolve("b.js").toString();
    Files.writeString(lcov, "SF:" + siblingFile + "\nDA:1,1\nend_of_record\n");
    ProjectData other = CoverageProjectDataLoader.readProjectData(lcov.toFile(), link.toFile(), null);
    assertNotNull(other.getClassData(siblingFile));
    assertNull(other.getClassData(link.resolve("2/b.js").toFile().getAbsolutePath()));
  }
}
