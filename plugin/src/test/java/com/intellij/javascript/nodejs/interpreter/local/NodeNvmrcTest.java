package com.intellij.javascript.nodejs.interpreter.local;

import com.intellij.util.text.SemVer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** Resolving a Node version file (.nvmrc) to the interpreters nvm has installed. */
class NodeNvmrcTest {

  private static void install(Path nvmDir, String version) throws IOException {
    Path node = nvmDir.resolve("versions/node/v" + version + "/bin/node");
    Files.createDirectories(node.getParent());
    Files.writeString(node, "#!/bin/sh\n");
    assertTrue(node.toFile().setExecutable(true));
  }

  private static void alias(Path nvmDir, String name, String target) throws IOException {
    Path file = nvmDir.resolve("alias").resolve(name);
    Files.createDirectories(file.getParent());
    Files.writeString(file, target + "\n");
  }

  @Test
  void aNumericSpecPicksTheHighestInstalledVersionItNames(@TempDir Path nvm) throws IOException {
    install(nvm, "18.12.1");
    install(nvm, "18.19.0");
    install(nvm, "20.1.0");
    File dir = nvm.toFile();
    NodeJsLocalInterpreter interpreter = NodeJsLocalInterpreterManager.resolveNvmRcInterpreter(dir, "18\n", 0);
    assertNotNull(interpreter);
    assertTrue(interpreter.getInterpreterSystemIndependentPath().endsWith("/v18.19.0/bin/node"));
    assertEquals(SemVer.parseFromText("18.12.1"), NodeJsLocalInterpreterManager.resolveNvmRcVersion(dir, "v18.12", 0));
    assertEquals(SemVer.parseFromText("20.1.0"), NodeJsLocalInterpreterManager.resolveNvmRcVersion(dir, "node", 0));
    assertNull(NodeJsLocalInterpreterManager.resolveNvmRcInterpreter(dir, "16", 0));
  }

  @Test
  void aliasesAreFollowedButALoopEnds(@TempDir Path nvm) throws IOException {
    install(nvm, "20.1.0");
    alias(nvm, "default", "lts/*");
    alias(nvm, "lts/*", "lts/iron");
    alias(nvm, "lts/iron", "v20.1.0");
    alias(nvm, "a", "b");
    alias(nvm, "b", "a");
    File dir = nvm.toFile();
    assertEquals(SemVer.parseFromText("20.1.0"), NodeJsLocalInterpreterManager.resolveNvmRcVersion(dir, "default", 0));
    assertNull(NodeJsLocalInterpreterManager.resolveNvmRcVersion(dir, "a", 0));
    assertNull(NodeJsLocalInterpreterManager.resolveNvmRcVersion(dir, "unknown", 0));
  }

  @Test
  void theStatusComparesTheProjectInterpreterWithTheFile(@TempDir Path nvm) throws IOException {
    install(nvm, "18.19.0");
    alias(nvm, "default", "18");
    File dir = nvm.toFile();
    SemVer v18 = SemVer.parseFromText("18.19.0");
    assertEquals(new NvmrcStatus(true, true), new NodeVersionFileInfo(new com.intellij.testFramework.LightVirtualFile(".nvmrc"), "18").getNvmrcStatus(v18, dir));
    assertEquals(new NvmrcStatus(true, true), new NodeVersionFileInfo(new com.intellij.testFramework.LightVirtualFile(".nvmrc"), "default").getNvmrcStatus(v18, dir));
    assertEquals(new NvmrcStatus(false, false), new NodeVersionFileInfo(new com.intellij.testFramework.LightVirtualFile(".nvmrc"), "20").getNvmrcStatus(v18, dir));
    assertEquals(new NvmrcStatus(false, true), new NodeVersionFileInfo(new com.intellij.testFramework.LightVirtualFile(".nvmrc"), "18").getNvmrcStatus(null, dir));
  }
}
