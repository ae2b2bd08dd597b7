/*
 * Checks that JSConfigFactory returns a file's preferred config even when it is a JS config, for
 * which TypeScriptConfigUtil's lookup gives null. It also checks that a null file gives a null
 * config.
 */
package com.intellij.lang.javascript.config;

import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigService;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.testFramework.LightVirtualFile;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

class NodeJSConfigFactoryTest {
  private static PsiFile fileWithConfig(TypeScriptConfig config) {
    // The file leads to its project, the project's getService answer leads to the config service,
    // and that service leads to the given config. The light virtual file named a.ts gives the PSI
    // file a virtual file.
    TypeScriptConfigService service = TestElements.of(TypeScriptConfigService.class, Map.of("getPreferableConfig", config));
    Project project = TestElements.of(Project.class, Map.of("getService", service));
    return TestElements.of(PsiFile.class, Map.of("getProject", project, "getVirtualFile", new LightVirtualFile("a.ts")));
  }

  @Test
  void aJsConfigIsTheFileConfigHereThoughTheTypeScriptLookupHidesIt() {
    TypeScriptConfig jsConfig = TestElements.of(TypeScriptConfig.class, Map.of("isJSConfig", true));
    PsiFile file = fileWithConfig(jsConfig);
    assertSame(jsConfig, JSConfigFactory.getConfigForPsiFile(file));
    assertNull(TypeScriptConfigUtil.getConfigForPsiFile(file));
  }

  @Test
  void noFileNoConfig() {
    assertNull(JSConfigFactory.getConfigForPsiFile(null));
  }
}
