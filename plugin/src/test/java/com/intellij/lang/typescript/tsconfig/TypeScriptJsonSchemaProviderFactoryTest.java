/*
 * Checks the tsconfig schema in two ways. The first test goes through the registered factory's
 * single provider, which applies by file type and whose schema lists the compiler options the
 * config reads. The second builds a jar holding the schema and the factory's classes, and loads
 * the factory from it child-first, so the schema has to be found as a resource beside those
 * classes.
 */
package com.intellij.lang.typescript.tsconfig;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.intellij.json.JsonFileType;
import com.intellij.lang.javascript.EmbeddedJsonSchemaFileProvider;
import com.intellij.lang.javascript.JavaScriptJsonSchemaProviderFactory;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.testFramework.LightVirtualFile;
import com.jetbrains.jsonSchema.extension.JsonSchemaFileProvider;
import com.jetbrains.jsonSchema.extension.JsonSchemaProviderFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import static org.junit.jupiter.api.Assertions.*;

/** The tsconfig schema: the factory the descriptor registers attaches it to TypeScript config files only; it ships in the plug-in's jar. */
class TypeScriptJsonSchemaProviderFactoryTest {
  @Test
  void tsconfigSchemaAppliesToConfigFilesOnly() throws Exception {
    // findExtension returns the registered instance of exactly this class, or null when none is
    // registered; the next assertion turns null into a readable failure.
    TypeScriptJsonSchemaProviderFactory factory = JsonSchemaProviderFactory.EP_NAME.findExtension(TypeScriptJsonSchemaProviderFactory.class);
    assertNotNull(factory, "the descriptor registers no tsconfig schema factory");
    List<JsonSchemaFileProvider> providers = factory.getProviders(ProjectManager.getInstance().getDefaultProject());
    assertEquals(1, providers.size());
    JsonSchemaFileProvider provider = providers.get(0);
    assertEquals("tsconfig-schema.json", ((EmbeddedJsonSchemaFileProvider)provider).getName());
    // Availability goes by file type, not by name: the config type is accepted, plain JSON is
    // refused, and a file named tsconfig.json but created without a type is refused too.
    assertTrue(provider.isAvailable(new LightVirtualFile("tsconfig.json", TypeScriptConfigFileType.INSTANCE, "{}")));
    assertFalse(provider.isAvailable(new LightVirtualFile("package.json", JsonFileType.INSTANCE, "{}")));
    assertFalse(provider.isAvailable(new LightVirtualFile("tsconfig.json")));

    // the schema ships with the plug-in and describes the options the config reads
    VirtualFile schema = provider.getSchemaFile();
    assertNotNull(schema, "the schema is not shipped");
    // The schema is parsed with Gson and walked down properties, compilerOptions and properties; a
    // missing level gives null, and the chained call then throws instead of failing an assertion.
    JsonObject options = JsonParser.parseString(new String(schema.contentsToByteArray(), StandardCharsets.UTF_8)).getAsJsonObject()
      .getAsJsonObject("properties").getAsJsonObject("compilerOptions").getAsJsonObject("properties");
    // Each option name is also the failure message, so the report names the option that is
    // missing.
    for (String option : List.of("target", "outDir", "allowJs", "strictNullChecks", "jsx", "jsxImportSource", "keyofStringsOnly")) {
      assertTrue(options.has(option), option);
    }
  }

  @Test
  void theTsconfigSchemaIsReadFromThePluginJar(@TempDir Path dir) throws Exception {
    // the factory, and the class its schema is found beside, loaded from a jar with the schema, as the host loads the plug-in
    List<String> entries = List.of("jsonSchemas/tsconfig-schema.json", classFile(TypeScriptJsonSchemaProviderFactory.class.getName()),
                                   classFile(TypeScriptJsonSchemaProviderFactory.class.getName() + "$1"),
                                   classFile(JavaScriptJsonSchemaProviderFactory.class.getName()));
    // Each jar entry is copied from the test's own class path, so each one must exist there;
    // getResourceAsStream would return null for a missing one.
    Path jar = dir.resolve("plugin.jar");
    try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
      for (String entry : entries) {
        out.putNextEntry(new JarEntry(entry));
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(entry)) {
          in.transferTo(out);
        }
      }
    }
    // Child-first loading: a class whose file is in the jar is defined from the jar, and any other
    // class goes to the parent, so host and interface types stay shared with the test.
    try (URLClassLoader loader = new URLClassLoader(new URL[]{jar.toUri().toURL()}, getClass().getClassLoader()) {
      @Override
      protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
          Class<?> loaded = findLoadedClass(name);
          if (loaded == null && findResource(classFile(name)) != null) loaded = findClass(name);
          return loaded != null ? loaded : super.loadClass(name, resolve);
        }
      }

      @Override
      public URL getResource(String name) {
        // Resources are also looked up in the jar first, so the schema comes from plugin.jar and
        // not from the test's own resources.
        URL url = findResource(name);
        return url != null ? url : super.getResource(name);
      }
    }) {
      // The cast works because JsonSchemaProviderFactory is not in the jar and so comes from the
      // parent; the reflective call needs a public no-argument constructor.
      JsonSchemaProviderFactory factory =
        (JsonSchemaProviderFactory)loader.loadClass(TypeScriptJsonSchemaProviderFactory.class.getName()).getConstructor().newInstance();
      VirtualFile schema = factory.getProviders(ProjectManager.getInstance().getDefaultProject()).get(0).getSchemaFile();
      assertTrue(JsonParser.parseString(new String(schema.contentsToByteArray(), StandardCharsets.UTF_8)).getAsJsonObject()
                   .getAsJsonObject("properties").has("compilerOptions"));
    }
  }

  /**
   * For example, com.a.B$1 becomes com/a/B$1.class; the dollar of an inner class is kept.
   */
  private static String classFile(String className) {
    return className.replace('.', '/') + ".class";
  }
}
