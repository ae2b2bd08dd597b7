/*
 * Checks the webpack JSON schema provider's name, schema type and availability. It uses empty
 * in-memory files in the default project, so only the file name and the file type decide the
 * outcome.
 */
package com.intellij.lang.javascript.frameworks.webpack;

import com.intellij.json.JsonFileType;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.ecmascript6.JSXHarmonyFileType;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.testFramework.LightVirtualFile;
import com.jetbrains.jsonSchema.extension.SchemaType;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The webpack schema for JavaScript: offered for JavaScript-dialect files whose name starts with "webpack", in any case. */
class NodeWebpackInJavaScriptJsonSchemaProviderTest {
  private final WebpackInJavaScriptJsonSchemaProvider provider = new WebpackInJavaScriptJsonSchemaProvider();

  private boolean available(String name, com.intellij.openapi.fileTypes.FileType type) {
    return provider.isAvailable(ProjectManager.getInstance().getDefaultProject(), new LightVirtualFile(name, type, ""));
  }

  @Test
  void offeredForWebpackConfigsOfJavaScriptDialects() {
    assertEquals("Webpack", provider.getName());
    assertSame(SchemaType.embeddedSchema, provider.getSchemaType());
    assertTrue(available("webpack.config.js", JavaScriptSupportLoader.JAVASCRIPT));
    // The capital W and the .jsx dialect both pass, so the name prefix is matched regardless of
    // case.
    assertTrue(available("Webpack.prod.jsx", JSXHarmonyFileType.INSTANCE));
  }

  @Test
  void notOfferedForOtherNamesOrNonJavaScriptTypes() {
    // The word webpack elsewhere in the name is not enough; it has to start the name.
    assertFalse(available("config.webpack.js", JavaScriptSupportLoader.JAVASCRIPT));
    // A JSON file is rejected even though its name starts with webpack.
    assertFalse(available("webpack.json", JsonFileType.INSTANCE));
  }
}
