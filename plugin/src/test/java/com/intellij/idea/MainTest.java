package com.intellij.idea;

import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.lang.javascript.JSFileTypesForTests;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.vfs.LocalFileSystem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class MainTest {
  @Test
  void startLoadsEveryClassTheDescriptorRegistersAndTheLicenceCheckKeepsTheJavaScriptFileTypesOut(@TempDir Path dir)
    throws IOException {
    JSFileTypesForTests.unregister();
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    List<String> failed = Main.start(registry, new PrintStream(out, true, StandardCharsets.UTF_8));
    assertEquals(1, failed.size(), out.toString(StandardCharsets.UTF_8));
    assertTrue(failed.get(0).contains("JSFileTypeFactory") && failed.get(0).contains("licence is not verified"), failed.get(0));
    assertFalse(registry.getRegistrations().isEmpty(), "the descriptor registers nothing");

    for (String name : List.of("app.js", "app.ts", "app.jsx", "app.es6", "app.as", "app.js.flow")) {
      Files.writeString(dir.resolve(name), "var a = 1;");
      FileType type = LocalFileSystem.getInstance().findFileByIoFile(dir.resolve(name).toFile()).getFileType();
      assertFalse(type instanceof LanguageFileType && ((LanguageFileType)type).getLanguage().isKindOf(JavascriptLanguage.INSTANCE), name);
    }
  }
}
