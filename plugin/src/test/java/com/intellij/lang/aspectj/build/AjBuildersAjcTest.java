/*
 * Runs the AspectJ build builders as the build process would, against a small in-memory project
 * and module, and checks the classes they produce by loading and running them. APP returns "plain"
 * and the LOG aspect wraps it into "woven plain", so running App tells whether weaving took place.
 * The context collects messages, the dirty-files holder reports every file in the source
 * directory, and the output consumer records registered files and compiled classes in shared
 * fields. Settings reach the builders either in code through useAjc or from project and module
 * files loaded through the model serializer. The translating builder compiles sources with ajc;
 * the weaving builder weaves classes that javac compiled, with the aspect path taken from the
 * facet.
 */
package com.intellij.lang.aspectj.build;

import com.intellij.lang.aspectj.build.config.AjCompilerSettings;
import com.intellij.lang.aspectj.build.config.AjJpsCompilerSettings;
import org.jetbrains.jps.ModuleChunk;
import org.jetbrains.jps.builders.DirtyFilesHolder;
import org.jetbrains.jps.builders.java.JavaSourceRootDescriptor;
import org.jetbrains.jps.cmdline.ProjectDescriptor;
import org.jetbrains.jps.incremental.*;
import org.jetbrains.jps.incremental.messages.BuildMessage;
import org.jetbrains.jps.incremental.messages.CompilerMessage;
import org.jetbrains.jps.model.JpsElementContainer;
import org.jetbrains.jps.model.JpsProject;
import org.jetbrains.jps.model.java.JpsJavaExtensionService;
import org.jetbrains.jps.model.java.JpsJavaLibraryType;
import org.jetbrains.jps.model.java.JpsJavaModuleType;
import org.jetbrains.jps.model.library.JpsLibrary;
import org.jetbrains.jps.model.library.JpsLibraryRoot;
import org.jetbrains.jps.model.library.JpsLibraryType;
import org.jetbrains.jps.model.library.JpsOrderRootType;
import org.jetbrains.jps.model.module.JpsModule;
import org.jetbrains.jps.model.module.JpsModuleType;
import org.jetbrains.jps.model.serialization.JpsProjectLoader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.tools.ToolProvider;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;

import static org.junit.jupiter.api.Assertions.*;

/** The build-process builders compile and weave with ajc, driven as the build process drives them. */
class AjBuildersAjcTest {
  private static final String APP = "public class App { public String run() { return \"plain\"; } }";
  /**
   * Around advice on App.run that prefixes the plain result, so a woven App returns "woven plain".
   */
  private static final String LOG = "public aspect Log { String around(): execution(String App.run()) { return \"woven \" + proceed(); } }";

  /**
   * JUnit fills this field with a new directory for each test.
   */
  @TempDir Path tmp;
  /**
   * Every message the builders report through the context, shown in assertion failures and
   * searched for errors.
   */
  private final List<BuildMessage> messages = new ArrayList<>();
  /**
   * Shared by the consumer and the weaving test: it holds javac's class before the build and
   * whatever the builder left in it after.
   */
  private final Map<String, CompiledClass> compiled = new LinkedHashMap<>();
  /**
   * Output files the builders register, checked by the first test.
   */
  private final List<File> registered = new ArrayList<>();
  private final Project project = new Project();
  private final Module module = new Module("app");

  @Test
  void translatingBuilderCompilesAnAspectWithAjc() throws Exception {
    // The parent of App.java is the source root, and Log.aj sits beside it in the same directory.
    File src = write("src/App.java", APP).getParentFile();
    write("src/Log.aj", LOG);
    File out = tmp.resolve("out").toFile();
    useAjc(new AjCompilerSettings());

    ModuleBuildTarget target = new ModuleBuildTarget(module, false, out);
    // Takes the first translator builder from the registry, so the test also checks that it is
    // registered; messages appear in the failure text.
    assertEquals(ModuleLevelBuilder.ExitCode.OK, BuilderRegistry.getInstance().getBuilders(BuilderCategory.TRANSLATOR).get(0).build(context(src), chunk(target), dirty(target, src), consumer()),
                 messages.toString());
    // Running the compiled App prints the woven text, which proves the aspect was applied and not
    // only compiled.
    assertEquals("woven plain", runApp(out));
    assertTrue(registered.contains(new File(out, "App.class")), "woven classes are registered as output: " + registered);
  }

  @Test
  void compileErrorsAbortWithTheirPlace() throws Exception {
    File src = write("src/App.java", APP).getParentFile();
    File broken = write("src/Log.aj", "public aspect Log { before(): execution(* *(..)) { int x = ; } }");
    useAjc(new AjCompilerSettings());

    ModuleBuildTarget target = new ModuleBuildTarget(module, false, tmp.resolve("out").toFile());
    assertEquals(ModuleLevelBuilder.ExitCode.ABORT, new AjTranslatingBuilder().build(context(src), chunk(target), dirty(target, src), consumer()));
    // Takes the first error message; orElseThrow fails the test if ajc reported none.
    CompilerMessage error = (CompilerMessage)messages.stream().filter(m -> m.getKind() == BuildMessage.Kind.ERROR).findFirst().orElseThrow();
    // The error keeps the aspect's path and line, so it can point at the source.
    assertEquals(broken.getPath(), error.getSourcePath());
    assertEquals(1, error.getLine());
  }

  @Test
  void buildersStandAsideUnlessAjcIsTheCompiler() throws Exception {
    File src = write("src/App.java", APP).getParentFile();
    // Settings are present but javac is still the compiler, so the builder does nothing.
    project.getContainer().setChild(AjJpsCompilerSettings.ROLE, new AjJpsCompilerSettings(new AjCompilerSettings()));
    ModuleBuildTarget target = new ModuleBuildTarget(module, false, tmp.resolve("out").toFile());
    assertEquals(ModuleLevelBuilder.ExitCode.NOTHING_DONE, new AjTranslatingBuilder().build(context(src), chunk(target), dirty(target, src), consumer()));

    // Now ajc is the compiler, but the settings are removed below.
    JpsJavaExtensionService.getInstance().getOrCreateCompilerConfiguration(project).setJavaCompilerId(AjBuilderBase.ID);
    project.getContainer().setChild(AjJpsCompilerSettings.ROLE, null);
    // With ajc chosen and no settings to go by, the build aborts instead of doing nothing.
    assertEquals(ModuleLevelBuilder.ExitCode.ABORT, new AjTranslatingBuilder().build(context(src), chunk(target), dirty(target, src), consumer()));
  }

  @Test
  void weavingBuilderWeavesJavacOutputWithTheAspectPath() throws Exception {
    // the aspect, compiled by ajc into a library on the aspect path
    File aspects = tmp.resolve("aspects").toFile();
    File aj = write("lib/Log.aj", LOG);
    File appForLib = write("lib/App.java", APP);
    // The pointcut names App, so App.java is compiled with the aspect; removing its class leaves
    // only the aspect in the library, and the only App is the one javac builds below.
    new org.aspectj.tools.ajc.Main().runMain(new String[]{"-1.8", "-classpath", ajcJar(), "-d", aspects.getPath(), aj.getPath(), appForLib.getPath()}, false);
    Files.delete(aspects.toPath().resolve("App.class"));

    // the class, compiled by javac in this round
    File src = write("src/App.java", APP).getParentFile();
    File out = tmp.resolve("out").toFile();
    // javac returns 0 on success; any other code would leave no class to weave.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", out.getPath(), new File(src, "App.java").getPath()));
    // Registers javac's class with its source and bytes, as a javac build would, for the weaving
    // builder to find.
    compiled.put("App", new CompiledClass(new File(out, "App.class"), new File(src, "App.java"), "App",
                                          new BinaryContent(Files.readAllBytes(out.toPath().resolve("App.class")))));

    // The library's compiled root is the aspects directory, which the facet below names as the
    // aspect path.
    project.libraries.add(new Library("aspects", aspects));
    // the compiler and its settings as the project's files store them, read through the registered model serializer
    write(".idea/compiler.xml", "<project><component name=\"CompilerConfiguration\"><option name=\"DEFAULT_COMPILER\" value=\"ajc\"/></component>" +
                                "<component name=\"AjcSettings\"><option name=\"ajcPath\" value=\"" + ajcJar() +
                                "\"/><option name=\"cmdLineParams\" value=\"-1.8\"/><option name=\"delegateToJavac\" value=\"true\"/></component></project>");
    // weaveOnly and an overridden aspect path pointing at the aspects library, as a module file
    // stores them.
    File iml = write("app.iml", "<module><component name=\"FacetManager\"><facet type=\"AspectJ\" name=\"AspectJ\"><configuration>" +
                                "<option name=\"weaveOnly\" value=\"true\"/><option name=\"overrideAspectPath\" value=\"true\"/><option name=\"aspectPath\"><list>" +
                                "<ProjectLibraryEntry><option name=\"name\" value=\"aspects\"/></ProjectLibraryEntry></list></option></configuration></facet></component></module>");
    JpsProjectLoader.loadProjectExtensions(project, tmp.resolve(".idea").toFile());
    JpsProjectLoader.loadFacets(project, module, iml);
    // delegateToJavac set to true in compiler.xml must be read back before the build, or the
    // weaving builder would not take this path.
    assertTrue(AjJpsCompilerSettings.getSettings(project).delegateToJavac);

    ModuleBuildTarget target = new ModuleBuildTarget(module, false, out);
    // The first class instrumenter from the registry is the weaving builder that runs after javac.
    assertEquals(ModuleLevelBuilder.ExitCode.OK, BuilderRegistry.getInstance().getBuilders(BuilderCategory.CLASS_INSTRUMENTER).get(0).build(context(src), chunk(target), dirty(target, src), consumer()),
                 messages.toString());
    // Writes the bytes held in the compiled-class map back to App.class, so the loader runs what
    // the builder left in that entry.
    Files.write(out.toPath().resolve("App.class"), compiled.get("App").getContent().getBuffer());
    // A null parent hides the test classpath, so App comes from out, the aspect from aspects and
    // the runtime from the ajc jar.
    try (URLClassLoader loader = new URLClassLoader(new URL[]{out.toURI().toURL(), aspects.toURI().toURL(), new File(ajcJar()).toURI().toURL()}, null)) {
      assertEquals("woven plain", run(loader));
    }
  }

  // --- the build process around the builders ---

  private void useAjc(AjCompilerSettings settings) {
    // The jar of ajc's Main serves as the compiler path, and -1.8 is passed on ajc's command line.
    settings.ajcPath = ajcJar();
    settings.cmdLineParams = "-1.8";
    project.getContainer().setChild(AjJpsCompilerSettings.ROLE, new AjJpsCompilerSettings(settings));
    // Both the settings and the compiler ID are needed; the third test shows either alone is not
    // enough.
    JpsJavaExtensionService.getInstance().getOrCreateCompilerConfiguration(project).setJavaCompilerId(AjBuilderBase.ID);
  }

  private static String ajcJar() {
    try {
      // Finds the jar or directory that ajc's Main class was loaded from.
      return new File(org.aspectj.tools.ajc.Main.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }
    catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private String runApp(File out) throws Exception {
    // A null parent keeps the test's own classpath out, so only out and the ajc jar are visible.
    try (URLClassLoader loader = new URLClassLoader(new URL[]{out.toURI().toURL(), new File(ajcJar()).toURI().toURL()}, null)) {
      return run(loader);
    }
  }

  private static String run(ClassLoader loader) throws Exception {
    Class<?> app = loader.loadClass("App");
    // Creates App with its no-argument constructor and returns what run gives.
    return (String)app.getMethod("run").invoke(app.getConstructor().newInstance());
  }

  private File write(String path, String text) throws Exception {
    Path file = tmp.resolve(path);
    Files.createDirectories(file.getParent());
    return Files.writeString(file, text).toFile();
  }

  private CompileContext context(File src) {
    // Each target gets src as its only Java source root.
    ProjectDescriptor descriptor = new ProjectDescriptor(project, (target, context) -> List.of(new JavaSourceRootDescriptor(src, false)));
    return new CompileContext() {
      @Override
      public ProjectDescriptor getProjectDescriptor() {
        return descriptor;
      }

      @Override
      public void processMessage(BuildMessage message) {
        messages.add(message);
      }
    };
  }

  private static ModuleChunk chunk(ModuleBuildTarget target) {
    return new ModuleChunk(new LinkedHashSet<>(List.of(target)));
  }

  private static DirtyFilesHolder<JavaSourceRootDescriptor, ModuleBuildTarget> dirty(ModuleBuildTarget target, File src) {
    // Reports each file directly in src as dirty for the target, stopping as soon as the processor
    // returns false.
    return processor -> {
      JavaSourceRootDescriptor root = new JavaSourceRootDescriptor(src, false);
      // listFiles gives null when src is not a readable directory, which would fail here.
      for (File file : Objects.requireNonNull(src.listFiles())) {
        if (!processor.apply(target, file, root)) return;
      }
    };
  }

  private ModuleLevelBuilder.OutputConsumer consumer() {
    // Keeps registered files and compiled classes in the test's fields, and hands the same
    // compiled map back to the builders.
    return new ModuleLevelBuilder.OutputConsumer() {
      @Override
      public void registerOutputFile(ModuleBuildTarget target, File outputFile, Collection<String> sourcePaths) {
        registered.add(outputFile);
      }

      @Override
      public void registerCompiledClass(ModuleBuildTarget target, CompiledClass compiledClass) {
        compiled.put(compiledClass.getClassName(), compiledClass);
      }

      @Override
      public Map<String, CompiledClass> getCompiledClasses() {
        return compiled;
      }
    };
  }

  private static class Project implements JpsProject {
    /**
     * Holds project-level elements such as the compiler settings set by useAjc and the tests.
     */
    final JpsElementContainer container = new JpsElementContainer();
    /**
     * Mutable so the weaving test can add the aspects library before loading the module's facet.
     */
    final List<JpsLibrary> libraries = new ArrayList<>();

    @Override public JpsElementContainer getContainer() { return container; }
    @Override public List<JpsLibrary> getLibraries() { return libraries; }
  }

  private static class Module implements JpsModule {
    final String name;
    final JpsElementContainer container = new JpsElementContainer();

    Module(String name) { this.name = name; }

    @Override public String getName() { return name; }
    @Override public JpsModuleType<?> getModuleType() { return JpsJavaModuleType.INSTANCE; }
    @Override public JpsElementContainer getContainer() { return container; }
  }

  private static class Library implements JpsLibrary {
    final String name;
    final File root;

    Library(String name, File root) { this.name = name; this.root = root; }

    @Override public String getName() { return name; }
    @Override public JpsLibraryType<?> getType() { return JpsJavaLibraryType.INSTANCE; }

    @Override
    public List<JpsLibraryRoot> getRoots(JpsOrderRootType rootType) {
      // Only compiled roots are given, as a file URL of the root directory; other root types are
      // empty.
      return rootType == JpsOrderRootType.COMPILED ? List.of(() -> "file://" + root.getPath()) : List.of();
    }
  }
}
