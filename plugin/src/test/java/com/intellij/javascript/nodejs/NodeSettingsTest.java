/*
 * Checks how NodeSettings derives npm and the global node_modules folder from an interpreter path.
 * The interpreter and npm are small shell scripts under a temporary root; file creates each one
 * with its parent folders and sets the executable bit as asked.
 */
package com.intellij.javascript.nodejs;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class NodeSettingsTest {
  @TempDir Path root;

  private File file(String path, boolean executable) throws IOException {
    Path p = root.resolve(path);
    Files.createDirectories(p.getParent());
    File f = Files.writeString(p, "#!/bin/sh\n").toFile();
    // The test stops here if the file system cannot set the bit, because whether npm is guessed
    // depends on that bit.
    assertTrue(f.setExecutable(executable));
    return f;
  }

  @Test
  void npmIsGuessedBesideTheInterpreter() throws IOException {
    File node = file("bin/node", true);
    File npm = file("bin/npm", true);
    NodeSettings settings = new NodeSettings(node.getPath());
    // npm lying beside the interpreter is returned as an absolute path.
    assertEquals(npm.getAbsolutePath(), settings.getGuessedNpmExePath());
    assertEquals(node.getPath(), settings.getInterpreterPath());
    assertEquals(new NodeSettings(node.getPath()), settings);
  }

  @Test
  void noNpmIsGuessedWithoutAnExecutableBesideAnInterpreterFile() throws IOException {
    File node = file("bin/node", true);
    file("bin/npm", false);
    assertNull(new NodeSettings(node.getPath()).getGuessedNpmExePath());
    // An interpreter path with no file behind it gives no guess either.
    assertNull(new NodeSettings(root.resolve("none/node").toString()).getGuessedNpmExePath());
    assertNotEquals(new NodeSettings(node.getPath()), new NodeSettings(root.resolve("none/node").toString()));
  }

  @Test
  void globalModulesAreTakenFromTheNpmPrefix() throws IOException {
    File node = file("bin/node", true);
    Path modules = Files.createDirectories(root.resolve("prefix/lib/node_modules"));
    // This npm script prints the prefix whatever arguments it receives, and the global modules
    // folder is read as lib/node_modules under that prefix.
    Files.writeString(file("bin/npm", true).toPath(), "#!/bin/sh\necho '" + root.resolve("prefix") + "'\n");
    assertEquals(modules.toString(), new NodeSettings(node.getPath()).getGlobalNodeModulesVirtualDir().getPath());
  }
}
