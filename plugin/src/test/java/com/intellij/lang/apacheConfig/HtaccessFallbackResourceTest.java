package com.intellij.lang.apacheConfig;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.builtInWebServer.FileResolver;
import org.jetbrains.builtInWebServer.WebServerRootsProvider;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HtaccessFallbackResourceTest {
  private static PsiFile htaccess(String text) {
    return new PsiFile() {
      @Override
      public String getText() {
        return text;
      }
    };
  }

  private static VirtualFile file(String name) {
    return new VirtualFile() {
      @Override public @NotNull String getName() { return name; }
      @Override public @NotNull String getPath() { return "/site/" + name; }
    };
  }

  @Test
  void fallbackResourceIsReadFromTheHtaccessText() {
    assertEquals("index.php", HtaccessFallbackResourceKt.getFallbackResource(htaccess(
      "# FallbackResource /commented.php\nOptions -Indexes\n  fallbackresource   /index.php  \nDirectoryIndex index.html\n")));
    assertEquals("app/front.php", HtaccessFallbackResourceKt.getFallbackResource(htaccess(
      "FallbackResource /old.php\nFallbackResource \"/app/front.php\"\n")));
    assertNull(HtaccessFallbackResourceKt.getFallbackResource(htaccess("FallbackResource /index.php\nFallbackResource disabled\n")));
    assertNull(HtaccessFallbackResourceKt.getFallbackResource(htaccess("RewriteEngine On\nFallbackResource\n")));
  }

  @Test
  void computableGivesNullWithoutAPsiFile() {
    Project project = ProjectManager.getInstance().getDefaultProject();
    assertNull(new FallbackResourceComputable<String>(project, file(".htaccess")).compute());
  }

  @Test
  void webServerProviderWatchesHtaccessAndNeverServesItThroughTheFallback() {
    WebServerRootsProvider provider = WebServerRootsProvider.EP_NAME.findExtensionOrFail(HtaccessWebServerRootsProvider.class);
    Project project = ProjectManager.getInstance().getDefaultProject();
    FileResolver resolver = new FileResolver() { };
    assertTrue(provider.isClearCacheOnFileContentChanged(file(".htaccess")));
    assertFalse(provider.isClearCacheOnFileContentChanged(file("index.php")));
    assertNull(provider.resolve(".htaccess", project, resolver));
    // no .htaccess among the served files: nothing to fall back to
    assertNull(provider.resolve("missing.html", project, resolver));
    assertNull(provider.getPathInfo(file("index.php"), project));
  }
}
