/*
 * Tests the tar extraction used when downloading files from a container, plus container naming.
 * Without a path map, the archive's top folder is renamed to the target folder, and entries that
 * would resolve outside it are skipped. With a path map, an entry is written only if its remote
 * path is mapped, and it goes to the mapped local path. The last test creates a runtime on the
 * fake engine and reads back the container name.
 */
package com.intellij.docker.remote.run.runtime;

import com.intellij.docker.DockerTestEngine;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class RemoteDockerDownloadTest {
  @TempDir Path myDir;

  /**
   * Arguments alternate name, content, name, content. The loop steps by two, so an odd count
   * throws ArrayIndexOutOfBoundsException.
   */
  private static byte[] tar(String... namesAndContents) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (TarArchiveOutputStream out = new TarArchiveOutputStream(bytes)) {
      for (int i = 0; i < namesAndContents.length; i += 2) {
        byte[] content = namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8);
        TarArchiveEntry entry = new TarArchiveEntry(namesAndContents[i]);
        entry.setSize(content.length);
        out.putArchiveEntry(entry);
        out.write(content);
        out.closeArchiveEntry();
      }
    }
    return bytes.toByteArray();
  }

  @Test
  void downloadedFolderIsRenamedToTheTargetAndEntriesOutsideItAreSkipped() throws IOException {
    File target = myDir.resolve("gems").toFile();
    // The top folder "lib" is renamed to "gems". So "lib/../../evil.rb" becomes
    // gems/../../evil.rb, which points to the parent of myDir; that is where it must not appear.
    byte[] archive = tar("lib/a.rb", "a", "lib/sub/b.rb", "b", "lib/../../evil.rb", "x");
    RemoteDockerApplicationRuntime.extractTar(new ByteArrayInputStream(archive), "/usr/lib", target, null);
    assertEquals("a", Files.readString(myDir.resolve("gems/a.rb")));
    assertEquals("b", Files.readString(myDir.resolve("gems/sub/b.rb")));
    assertFalse(Files.exists(myDir.getParent().resolve("evil.rb")));
    assertEquals("gems/a.rb", RemoteDockerApplicationRuntime.replacePathPrefix("lib/a.rb", "gems"));
    // replacePathPrefix swaps only the first path segment, and a bare top folder becomes the new
    // name itself.
    assertEquals("gems", RemoteDockerApplicationRuntime.replacePathPrefix("lib", "gems"));
  }

  @Test
  void withAPathMapOnlyMappedRemoteFilesAreWritten() throws IOException {
    File target = myDir.toFile();
    byte[] archive = tar("gems/a.rb", "a", "gems/b.rb", "b");
    // The entry gems/a.rb corresponds to the remote path /usr/local/gems/a.rb. That path is
    // mapped, so the entry is written to local/a.rb under the target.
    RemoteDockerApplicationRuntime.extractTar(new ByteArrayInputStream(archive), "/usr/local/gems", target,
                                              Map.of("/usr/local/gems/a.rb", "local/a.rb"));
    assertEquals("a", Files.readString(myDir.resolve("local/a.rb")));
    assertFalse(Files.exists(myDir.resolve("local/b.rb")));
    // b.rb has no mapping, so it is not written at all, and the archive's own gems folder is never
    // created.
    assertFalse(Files.exists(myDir.resolve("gems")));
  }

  @Test
  void aCreatedContainerIsNamedWithoutTheEnginesLeadingSlash() throws Exception {
    try (DockerTestEngine engine = new DockerTestEngine("ruby:3.3")) {
      DockerAgentDeploymentConfigImpl config = new DockerAgentDeploymentConfigImpl("ruby:3.3", null);
      config.withContainerName("web");
      // The container is created with the name "web", and the name read back must come without the
      // leading slash.
      assertEquals("web", RemoteDockerApplicationRuntime.create(RemoteDockerRuntime.create(engine.server(), null), config).getContainerName());
    }
  }
}
