/*
 * Reads tsconfig files in two ways. Most tests write real files under a temporary folder, open it
 * as a project and have the config service parse them. Others hand TypeScriptConfigImpl.getConfig
 * a JSON tree built with the helpers at the end, where each path literal's references resolve to
 * files on disk. The disk helper makes files that compare by path, so two wrappers for the same
 * path match in sets and inclusion checks.
 */
package com.intellij.lang.typescript.tsconfig;

import com.intellij.json.psi.JsonArray;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.json.psi.JsonValue;
import com.intellij.lang.javascript.JSFileTypesForTests;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A tsconfig.json written to disk, read through TypeScriptConfigImpl: its compiler options and which files it covers
 * ("files" and "exclude"): by the registered config service from the file of a project, and, for the rules, from JSON
 * trees handed over.
 */
class TypeScriptTsconfigReadTest {
  /**
   * Runs once before any test, so the file types are registered before a project is opened or a
   * .ts file is looked at.
   */
  @BeforeAll
  static void javaScriptFileTypesBehindTheLicenceCheck() {
    JSFileTypesForTests.register();
  }

  private final Project project = ProjectManager.getInstance().getDefaultProject();

  /**
   * JUnit gives each test a fresh empty folder, and every path below is resolved against it,
   * including the tsconfig that the JSON trees claim to come from.
   */
  @TempDir
  Path dir;

  @Test
  void compilerOptionsFilesAndExcludeOfATsconfigOnDiskAreReadByTheConfigService() throws Exception {
    // The text contains a line comment, so the reader must accept JSON with comments; "files"
    // names missing.ts, which is never written, and gen/b.ts, which "exclude" also names.
    write("tsconfig.json", "{\n  // the app\n  \"compilerOptions\": {\"target\": \"es6\", \"allowJs\": true, \"outDir\": \"out\"},\n" +
                           "  \"files\": [\"a.ts\", \"gen/b.ts\", \"missing.ts\"],\n  \"exclude\": [\"gen/b.ts\"]\n}\n");
    write("a.ts", "export const a = 1;");
    write("gen/b.ts", "export const b = 2;");
    Project opened = ProjectManager.getInstance().openProject(dir);
    LocalFileSystem local = LocalFileSystem.getInstance();
    VirtualFile a = local.findFileByIoFile(dir.resolve("a.ts").toFile()), b = local.findFileByIoFile(dir.resolve("gen/b.ts").toFile());

    VirtualFile tsconfig = local.findFileByIoFile(dir.resolve("tsconfig.json").toFile());
    TypeScriptConfig config = opened.getService(TypeScriptConfigService.class).parseConfigFile(tsconfig);
    assertEquals(TypeScriptConfig.Target.ES6, config.getTarget());
    assertTrue(config.allowJs());
    assertEquals("out", config.getOutDirectory());
    // A "files" list makes the config file-based rather than directory-based.
    assertFalse(config.isDirectoryBased());
    // The file list keeps only entries that exist: missing.ts is dropped, while b stays listed
    // even though it is excluded.
    assertEquals(Set.of(a, b), Set.copyOf(config.getFileList()));
    assertTrue(config.isIncludeFile(a));
    // Exclusion only affects inclusion: b is in the file list, yet isIncludeFile returns false for
    // it.
    assertFalse(config.isIncludeFile(b), "excluded");
  }

  @Test
  void theConfigServiceListsTheProjectsTsconfigWhichIsPreferableForATsFileBesideIt() throws Exception {
    write("tsconfig.json", "{\"compilerOptions\": {\"target\": \"es6\"}}");
    write("main.ts", "export const a = 1;");
    LocalFileSystem local = LocalFileSystem.getInstance();
    VirtualFile tsconfig = local.findFileByIoFile(dir.resolve("tsconfig.json").toFile());
    VirtualFile main = local.findFileByIoFile(dir.resolve("main.ts").toFile());
    TypeScriptConfigService service = ProjectManager.getInstance().openProject(dir).getService(TypeScriptConfigService.class);

    assertEquals(List.of(tsconfig), List.copyOf(service.getConfigFiles()));
    // The one tsconfig in the folder is the only one listed, and it is the preferable config for
    // main.ts beside it.
    assertEquals(tsconfig, service.getPreferableConfig(main).getConfigFile());
  }

  @Test
  void theModuleOptionWinsOverTheTargetsDefault() throws Exception {
    write("tsconfig.json", "{\"compilerOptions\": {\"module\": \"commonjs\", \"target\": \"es6\"}}");
    write("app/tsconfig.json", "{\"compilerOptions\": {\"target\": \"es6\"}}");
    TypeScriptConfigService service = ProjectManager.getInstance().openProject(dir).getService(TypeScriptConfigService.class);
    LocalFileSystem local = LocalFileSystem.getInstance();

    TypeScriptConfig config = service.parseConfigFile(local.findFileByIoFile(dir.resolve("tsconfig.json").toFile()));
    // An explicit commonjs module gives COMMON_JS and, with it, NODE module resolution.
    assertEquals(TypeScriptConfig.ModuleTarget.COMMON_JS, config.getModule());
    assertEquals(TypeScriptConfig.ModuleResolution.NODE, config.getResolution());
    // without the option the module follows the target
    TypeScriptConfig app = service.parseConfigFile(local.findFileByIoFile(dir.resolve("app/tsconfig.json").toFile()));
    // Here the only compiler option is an es6 target, and that gives ES2015.
    assertEquals(TypeScriptConfig.ModuleTarget.ES2015, app.getModule());
  }

  @Test
  void withoutFilesEveryFileBelowTheDirectoryCountsButExcludedOnes() throws Exception {
    // The file on disk only provides the layout; getConfig reads the tree built in the call below,
    // which holds the same exclude entry.
    write("tsconfig.json", "{\"exclude\": [\"src/b.ts\"]}");
    VirtualFile a = write("src/a.ts", "");
    VirtualFile b = write("src/b.ts", "");
    // outside is never written; it lies in the temporary folder's parent, beyond the config's
    // folder, and only its path matters.
    VirtualFile outside = disk(dir.getParent().resolve("other.ts"));

    TypeScriptConfig config = TypeScriptConfigImpl.getConfig(tsconfig(object(property("exclude", array(path("src/b.ts"))))));

    assertNotNull(config);
    assertTrue(config.isDirectoryBased());
    assertTrue(config.isIncludeFile(a));
    assertFalse(config.isIncludeFile(b));
    // Files outside the config's folder are not covered, even though no "exclude" entry names
    // them.
    assertFalse(config.isIncludeFile(outside));
    assertEquals(TypeScriptConfig.DEFAULT_TARGET, config.getTarget());
  }

  @Test
  void anExcludedFolderExcludesTheFilesBelowIt() throws Exception {
    // The trailing slash names the folder gen, and files below it are excluded as well.
    write("tsconfig.json", "{\"exclude\": [\"gen/\"]}");
    VirtualFile a = write("a.ts", "");
    VirtualFile b = write("gen/b.ts", "");
    VirtualFile tsconfig = LocalFileSystem.getInstance().findFileByIoFile(dir.resolve("tsconfig.json").toFile());
    TypeScriptConfig config = ProjectManager.getInstance().openProject(dir).getService(TypeScriptConfigService.class).parseConfigFile(tsconfig);
    assertTrue(config.isIncludeFile(a));
    assertFalse(config.isIncludeFile(b));
  }

  @Test
  void emptyFileIsDirectoryBasedWithTheDefaultTarget() throws Exception {
    write("tsconfig.json", "");
    // null gives a JsonFile with no first child, the tree of an empty document, and that still
    // produces a config rather than null.
    TypeScriptConfig config = TypeScriptConfigImpl.getConfig(tsconfig(null));
    assertNotNull(config);
    assertTrue(config.isDirectoryBased());
    assertEquals(TypeScriptConfig.Target.ES5, config.getTarget());
  }

  @Test
  void onlyJsonFilesAreConfigs() {
    PsiFile notJson = TestElements.of(PsiFile.class, Map.of("getVirtualFile", disk(dir.resolve("tsconfig.json"))));
    // getConfig goes by PSI kind, not by name: a plain PsiFile named tsconfig.json gives null.
    assertNull(TypeScriptConfigImpl.getConfig(notJson));
  }

  @Test
  void targetIsReadCaseBlindAndFallsBackToTheDefault() {
    // parseTarget takes the raw JSON text, with quotes and surrounding blanks, and matches without
    // regard to case, so " "Es3" " gives ES3.
    assertEquals(TypeScriptConfig.Target.ES3, TypeScriptConfigImpl.parseTarget(" \"Es3\" "));
    assertEquals(TypeScriptConfig.Target.ES6, TypeScriptConfigImpl.parseTarget("\"es6\""));
    // An unknown name such as es2017 falls back to DEFAULT_TARGET instead of failing.
    assertEquals(TypeScriptConfig.DEFAULT_TARGET, TypeScriptConfigImpl.parseTarget("\"es2017\""));
  }

  private JsonFile tsconfig(JsonObject root) {
    // Two branches are needed because Map.of rejects null values, so when there is no root,
    // getFirstChild is simply left out.
    return TestElements.of(JsonFile.class, root == null
                                           ? Map.of("getVirtualFile", disk(dir.resolve("tsconfig.json")), "getProject", project)
                                           : Map.of("getVirtualFile", disk(dir.resolve("tsconfig.json")), "getProject", project,
                                                    "getFirstChild", root));
  }

  private static JsonObject object(JsonProperty... properties) {
    return TestElements.of(JsonObject.class, Map.of("getPropertyList", List.of(properties)));
  }

  private static JsonProperty property(String name, JsonValue value) {
    return TestElements.of(JsonProperty.class, Map.of("getName", name, "getValue", value));
  }

  private static JsonValue value(String text) {
    return TestElements.of(JsonValue.class, Map.of("getText", text));
  }

  private static JsonArray array(JsonValue... values) {
    return TestElements.of(JsonArray.class, Map.of("getValueList", List.of(values)));
  }

  /** A path literal with one reference per segment, as the config's reference contributor gives them. */
  private JsonStringLiteral path(String relative) {
    // One reference per segment of a two-segment path: the first always resolves to the src
    // folder, whatever the path says, and the second to the file at dir/relative.
    PsiReference[] references = new PsiReference[2];
    references[0] = reference(TestElements.of(PsiDirectory.class, Map.of("getVirtualFile", disk(dir.resolve("src")))));
    Path target = dir.resolve(relative);
    // A target that is not on disk gets a reference with nothing given for resolve.
    references[1] = reference(Files.exists(target) ? TestElements.of(PsiFile.class, Map.of("getVirtualFile", disk(target))) : null);
    // getText keeps the JSON quotes, so src/b.ts becomes "src/b.ts" with its quote marks.
    return TestElements.of(JsonStringLiteral.class, Map.of("getText", "\"" + relative + "\"", "getReferences", references));
  }

  private static PsiReference reference(Object resolved) {
    // Because Map.of cannot hold null, an unresolved reference is built from an empty map rather
    // than one that maps resolve to null.
    return resolved == null ? TestElements.of(PsiReference.class, Map.of())
                            : TestElements.of(PsiReference.class, Map.of("resolve", resolved));
  }

  private VirtualFile write(String relative, String text) throws Exception {
    Path file = dir.resolve(relative);
    // Parent folders are created first, so nested paths such as gen/b.ts can be written directly.
    Files.createDirectories(file.getParent());
    Files.writeString(file, text, StandardCharsets.UTF_8);
    return disk(file);
  }

  /** A file on disk as the host's file system would hand it out. */
  private static VirtualFile disk(Path path) {
    return new VirtualFile() {
      @NotNull @Override public String getName() { return path.getFileName().toString(); }
      @NotNull @Override public String getPath() { return path.toString(); }
      // Each getParent call builds a new wrapper; because equality goes by path, these new objects
      // are interchangeable.
      @Override public VirtualFile getParent() { return path.getParent() == null ? null : disk(path.getParent()); }
      // The disk is asked at call time, so the result reflects the current state of the path.
      @Override public boolean isDirectory() { return Files.isDirectory(path); }
      // Equality and hash both go by the path string, so this wrapper equals any VirtualFile with
      // the same path.
      @Override public boolean equals(Object o) { return o instanceof VirtualFile && ((VirtualFile)o).getPath().equals(getPath()); }
      @Override public int hashCode() { return getPath().hashCode(); }
    };
  }
}
