/*
 * Runs the compiler service against a stub project whose services come from the plugin registry at
 * project level, with local files faked as VirtualFiles over a temporary folder.
 * TypeScriptCompileInfoBuilder builds the compile info, json() turns it into JSON for inspection,
 * and the service's tool window manager is read for the error each failure leaves. The service
 * created by a test is disposed after it.
 */
package com.intellij.lang.typescript.compiler;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.lang.javascript.compiler.JSLanguageCompilerResult;
import com.intellij.lang.javascript.compiler.JSLanguageCompilerResultContainer;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A TypeScript file compiled through the project's compiler service: the compile request built for the file and for a
 * tsconfig (which compiler id, which files, whether compiled files come back), and what the service does when the
 * compiler process cannot start or the project has no tsconfig in config mode.
 */
class TypeScriptCompilerServiceTest {
  private final PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
  /**
   * A non-default project that resolves each requested service through the registry at the
   * "project" level.
   */
  private final Project project = new Project() {
    @Override
    public <T> T getService(@NotNull Class<T> serviceClass) {
      return registry.getService(this, serviceClass, "project");
    }

    @Override
    public boolean isDefault() {
      return false;
    }
  };
  private TypeScriptCompilerService service;

  /**
   * Disposes the service a test created; a test that fails before assigning it leaves the field
   * null, which is skipped.
   */
  @AfterEach
  void stop() {
    if (service != null) Disposer.dispose(service);
  }

  /** A file of the local disk. */
  private static VirtualFile file(Path path) {
    return new VirtualFile() {
      @Override
      public @NotNull String getName() {
        return path.getFileName().toString();
      }

      @Override
      public @NotNull String getPath() {
        return path.toString();
      }

      @Override
      public VirtualFile getParent() {
        // Each call wraps the parent path the same way, so parents are built on demand.
        return file(path.getParent());
      }

      @Override
      public boolean isInLocalFileSystem() {
        return true;
      }
    };
  }

  /**
   * Serializes the command built with an empty timestamp map, so tests can read fields such as
   * filesToCompile and compilerId by name.
   */
  private JsonObject json(TypeScriptCompileInfo info) {
    return new Gson().toJsonTree(info.updateCompileTimeStampsAndReturnCommand(new HashMap<>())).getAsJsonObject();
  }

  @Test
  void compilesAFileWithTheDefaultCompilerAndSaysWhyTheCompilerDidNotStart(@TempDir Path dir) throws Exception {
    service = TypeScriptCompilerService.getService(project);
    VirtualFile file = file(Files.writeString(dir.resolve("a.ts"), "let a: number = 1;\n"));

    TypeScriptCompileInfo info = TypeScriptCompileInfoBuilder.createSimpleCompilerInput(project, file);
    assertEquals(TypeScriptCompilerService.DEFAULT_COMPILER_NAME, info.getCompilerId());
    // A second info is built for the JSON, so the info given to compile has not had its command
    // built.
    JsonObject command = json(TypeScriptCompileInfoBuilder.createSimpleCompilerInput(project, file));
    // filesToCompile begins with the file's own path.
    assertEquals(List.of(file.getPath()), List.of(command.getAsJsonArray("filesToCompile").get(0).getAsString()));
    assertTrue(command.get("returnCompiledFiles").getAsBoolean());

    // the compiler bridge of the IDE's TypeScript distribution is not installed here: nothing is compiled, and the
    // tool window says why
    Future<JSLanguageCompilerResultContainer> result = service.compile(info);
    assertNotNull(result);
    // The future completes with null within 30 s when the process cannot start.
    assertNull(result.get(30, TimeUnit.SECONDS));
    List<JSLanguageCompilerResult> errors = service.getToolWindowManager().getProjectErrors();
    // The first project error gives the reason; errors.toString() is shown if the check fails.
    assertTrue(errors.get(0).myErrorText.startsWith("Cannot start compiler process"), errors.toString());
  }

  @Test
  void configModeWithoutATsconfigHasNoCompiler(@TempDir Path dir) throws Exception {
    // no config service implementation is built: the project's service finds no config files
    registry.registerServiceInstance(project, TypeScriptConfigService.class, (TypeScriptConfigService)Proxy.newProxyInstance(
      TypeScriptConfigService.class.getClassLoader(), new Class<?>[]{TypeScriptConfigService.class},
      (proxy, method, args) -> method.getName().equals("getConfigFiles") ? List.of() : null));
    // With config mode on, a tsconfig is required. The proxy registered above returns an empty
    // list from getConfigFiles and null from every other method.
    TypeScriptCompilerSettings.getSettings(project).setUseConfigForCompiler(true);
    service = TypeScriptCompilerService.getService(project);
    VirtualFile file = file(Files.writeString(dir.resolve("a.ts"), "let a = 1;\n"));

    TypeScriptCompileInfo info = TypeScriptCompileInfoBuilder.createSimpleCompilerInput(project, file);
    assertEquals(TypeScriptCompilerService.DEFAULT_COMPILER_NAME, info.getCompilerId());
    // With no tsconfig, compile gives no future at all, and the reason goes to the current errors.
    assertNull(service.compile(info));
    assertEquals("Cannot find tsconfig.json in the project", service.getToolWindowManager().getCurrentErrors().get(0).myErrorText);
  }

  @Test
  void aTsconfigIsCompiledWholeUnderItsOwnCompilerId(@TempDir Path dir) throws Exception {
    VirtualFile configFile = file(Files.writeString(dir.resolve("tsconfig.json"), "{}"));
    // A proxy config whose getConfigFile is the tsconfig written above; every other method returns
    // null.
    TypeScriptConfig config = (TypeScriptConfig)Proxy.newProxyInstance(TypeScriptConfig.class.getClassLoader(), new Class<?>[]{TypeScriptConfig.class},
                                                                       (proxy, method, args) -> method.getName().equals("getConfigFile") ? configFile : null);
    JsonObject command = json(TypeScriptCompileInfoBuilder.createCompilerInputForConfig(project, config));
    // No explicit files are listed: the config is compiled as a whole.
    assertEquals(0, command.getAsJsonArray("filesToCompile").size());
    assertEquals(TypeScriptCompilerConfigUtil.getCompilerIdForConfig(configFile), command.get("compilerId").getAsString());
    // The compiler id maps back to the tsconfig's folder, which is the temporary directory.
    assertEquals(dir.toString(), TypeScriptCompilerConfigUtil.getConfigDirectoryByCompilerId(command.get("compilerId").getAsString()));
  }
}
