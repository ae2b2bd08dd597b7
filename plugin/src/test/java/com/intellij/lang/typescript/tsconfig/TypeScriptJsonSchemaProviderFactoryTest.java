package com.intellij.lang.typescript.tsconfig;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.intellij.json.JsonFileType;
import com.intellij.lang.javascript.EmbeddedJsonSchemaFileProvider;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.testFramework.LightVirtualFile;
import com.jetbrains.jsonSchema.extension.JsonSchemaFileProvider;
import com.jetbrains.jsonSchema.extension.JsonSchemaProviderFactory;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The tsconfig schema: the factory the descriptor registers attaches it to TypeScript config files only. */
class TypeScriptJsonSchemaProviderFactoryTest {
  @Test
  void tsconfigSchemaAppliesToConfigFilesOnly() throws Exception {
    TypeScriptJsonSchemaProviderFactory factory = JsonSchemaProviderFactory.EP_NAME.findExtension(TypeScriptJsonSchemaProviderFactory.class);
    assertNotNull(factory, "the descriptor registers no tsconfig schema factory");
    List<JsonSchemaFileProvider> providers = factory.getProviders(ProjectManager.getInstance().getDefaultProject());
    assertEquals(1, providers.size());
    JsonSchemaFileProvider provider = providers.get(0);
    assertEquals("tsconfig-schema.json", ((EmbeddedJsonSchemaFileProvider)provider).getName());
    assertTrue(provider.isAvailable(new LightVirtualFile("tsconfig.json", TypeScriptConfigFileType.INSTANCE, "{}")));
    assertFalse(provider.isAvailable(new LightVirtualFile("package.json", JsonFileType.INSTANCE, "{}")));
    assertFalse(provider.isAvailable(new LightVirtualFile("tsconfig.json")));

    // the schema ships with the plug-in and describes the options the config reads
    VirtualFile schema = provider.getSchemaFile();
    assertNotNull(schema, "the schema is not shipped");
    JsonObject options = JsonParser.parseString(new String(schema.contentsToByteArray(), StandardCharsets.UTF_8)).getAsJsonObject()
      .getAsJsonObject("properties").getAsJsonObject("compilerOptions").getAsJsonObject("properties");
    for (String option : List.of("target", "outDir", "allowJs", "strictNullChecks", "jsx", "jsxImportSource", "keyofStringsOnly")) {
      assertTrue(options.has(option), option);
    }
  }
}
