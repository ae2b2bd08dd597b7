/*
 * Checks the FallbackResource support for .htaccess files and the web server roots provider built
 * on it. getFallbackResource reads the directive from a file's text; FallbackResourceComputable
 * gives that value for a VirtualFile, and the provider uses it to resolve paths the site does not
 * have. The tests move from the text rules, to a file with no PSI, to the provider in the default
 * project, and last to a real project opened on a temporary directory. The last test shows the
 * request path reaching the project's fallback file while an existing page still resolves to
 * itself.
 */
package com.intellij.lang.apacheConfig;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.builtInWebServer.FileResolver;
import org.jetbrains.builtInWebServer.WebServerRootsProvider;
import org.jetbrains.builtInWebServer.WebServerPathToFileManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HtaccessFallbackResourceTest {
  /**
   * Only getText is supplied, because the parser reads nothing but the text.
   */
  private static PsiFile htaccess(String text) {
    return new PsiFile() {
      @Override
      public String getText() {
        return text;
      }
    };
  }

  /**
   * A file known only by name, placed under /site/.
   */
  private static VirtualFile file(String name) {
    return new VirtualFile() {
      @Override public @NotNull String getName() { return name; }
      @Override public @NotNull String getPath() { return "/site/" + name; }
    };
  }

  @Test
  void fallbackResourceIsReadFromTheHtaccessText() {
    // The commented line is skipped, the directive matches in any case and with extra spaces, and
    // the leading slash is dropped, giving "index.php".
    assertEquals("index.php", HtaccessFallbackResourceKt.getFallbackResource(htaccess(
      "# FallbackResource /commented.php\nOptions -Indexes\n  fallbackresource   /index.php  \nDirectoryIndex index.html\n")));
    // The later directive wins over the earlier one, and quotes around the path are removed.
    assertEquals("app/front.php", HtaccessFallbackResourceKt.getFallbackResource(htaccess(
      "FallbackResource /old.php\nFallbackResource \"/app/front.php\"\n")));
    // A last directive of "disabled" turns off the fallback set on the line before it.
    assertNull(HtaccessFallbackResourceKt.getFallbackResource(htaccess("FallbackResource /index.php\nFallbackResource disabled\n")));
    // A directive with no value gives no fallback.
    assertNull(HtaccessFallbackResourceKt.getFallbackResource(htaccess("RewriteEngine On\nFallbackResource\n")));
  }

  @Test
  void computableGivesNullWithoutAPsiFile() {
    Project project = ProjectManager.getInstance().getDefaultProject();
    // The file has no PSI file in the project, so there is no text to read and compute gives null.
    assertNull(new FallbackResourceComputable<String>(project, file(".htaccess")).compute());
  }

  @Test
  void webServerProviderWatchesHtaccessAndNeverServesItThroughTheFallback() {
    WebServerRootsProvider provider = WebServerRootsProvider.EP_NAME.findExtensionOrFail(HtaccessWebServerRootsProvider.class);
    Project project = ProjectManager.getInstance().getDefaultProject();
    FileResolver resolver = new FileResolver() { };
    // Only a change to an .htaccess file clears the provider's cache, as that is where the
    // fallback comes from.
    assertTrue(provider.isClearCacheOnFileContentChanged(file(".htaccess")));
    assertFalse(provider.isClearCacheOnFileContentChanged(file("index.php")));
    // The .htaccess file itself never resolves through this provider.
    assertNull(provider.resolve(".htaccess", project, resolver));
    // no .htaccess among the served files: nothing to fall back to
    assertNull(provider.resolve("missing.html", project, resolver));
    // The provider gives no path info for served files.
    assertNull(provider.getPathInfo(file("index.php"), project));
  }

  @Test
  void aPathTheSiteLacksResolvesToTheProjectsFallbackFile(@TempDir Path dir) throws IOException {
    Files.writeString(dir.resolve(".htaccess"), "FallbackResource /app/index.php\n");
    // The fallback lies in a subdirectory, matching "/app/index.php" once the leading slash is
    // dropped.
    Path index = Files.writeString(Files.createDirectories(dir.resolve("app")).resolve("index.php"), "<?php\n");
    Path page = Files.writeString(dir.resolve("page.html"), "<p>\n");
    // Opening a project on the directory is what puts the .htaccess among the served files.
    Project project = ProjectManager.getInstance().openProject(dir);
    WebServerRootsProvider provider = WebServerRootsProvider.EP_NAME.findExtensionOrFail(HtaccessWebServerRootsProvider.class);
    assertNotNull(provider.resolve("missing.html", project, new FileResolver() { }));
    // missing.html does not exist, so the path manager returns app/index.php in its place.
    assertEquals(index.toString(), WebServerPathToFileManager.getInstance(project).findVirtualFile("missing.html").getPath());
    // a path the site has is its own file, not the fallback
    assertEquals(page.toString(), WebServerPathToFileManager.getInstance(project).findVirtualFile("page.html").getPath());
  }
}
