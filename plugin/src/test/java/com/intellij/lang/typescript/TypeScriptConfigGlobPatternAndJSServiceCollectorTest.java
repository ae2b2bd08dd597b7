/*
 * Turns tsconfig include and exclude specs into regular expressions and checks them against
 * absolute paths, and also checks the metric that the registered language service collector
 * reports. The glob tests read their specs from a tsconfig in a temporary folder and convert them
 * per usage (files, directories or exclusions). They go through a helper that fails on a null
 * pattern, then match with find. The collector test finds the collector among the registered
 * project usage collectors, registers a provider listing five services built here, and compares
 * the resulting metric set.
 */
package com.intellij.lang.typescript;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.internal.statistic.beans.MetricEvent;
import com.intellij.internal.statistic.service.fus.collectors.ProjectUsagesCollector;
import com.intellij.lang.javascript.integration.JSAnnotationError;
import com.intellij.lang.javascript.service.JSLanguageService;
import com.intellij.lang.javascript.service.JSLanguageServiceProvider;
import com.intellij.lang.typescript.compiler.TypeScriptService;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.text.SemVer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

/** TypeScript configs and services: the include/exclude rules of a tsconfig, and the metric of the services that run. */
class TypeScriptConfigGlobPatternAndJSServiceCollectorTest {
  @Test
  void tsconfigIncludeAndExcludeRulesFromAFile(@TempDir Path dir) throws IOException {
    // The spec lists come from a file parsed with Gson, the way a tsconfig would be read;
    // compilerOptions is not used.
    Path config = dir.resolve("tsconfig.json");
    Files.writeString(config, """
      {
        "compilerOptions": {"target": "es2017"},
        "include": ["src", "types/*.d.ts"],
        "exclude": ["src/**/*.spec.ts", "src/gen"]
      }""");
    JsonObject json = JsonParser.parseString(Files.readString(config)).getAsJsonObject();
    // The base path uses forward slashes so that the patterns match the paths built below on any
    // platform.
    String base = dir.toString().replace('\\', '/');

    Pattern files = pattern(strings(json.getAsJsonArray("include")), base, TypeScriptConfigUtil.WildCardType.FILES);
    // A directory spec covers every file below it; "*" stays within one folder.
    assertTrue(files.matcher(base + "/src/app/main.ts").find());
    assertTrue(files.matcher(base + "/src/main.ts").find());
    assertTrue(files.matcher(base + "/types/globals.d.ts").find());
    assertFalse(files.matcher(base + "/types/sub/globals.d.ts").find());
    assertFalse(files.matcher(base + "/lib/main.ts").find());

    // Under DIRECTORIES, the same specs match the src folder itself and the folders below it, but
    // not lib.
    Pattern directories = pattern(strings(json.getAsJsonArray("include")), base, TypeScriptConfigUtil.WildCardType.DIRECTORIES);
    assertTrue(directories.matcher(base + "/src").find());
    assertTrue(directories.matcher(base + "/src/app").find());
    assertFalse(directories.matcher(base + "/lib").find());

    Pattern exclude = pattern(strings(json.getAsJsonArray("exclude")), base, TypeScriptConfigUtil.WildCardType.EXCLUDE);
    assertTrue(exclude.matcher(base + "/src/app/main.spec.ts").find());
    // An excluded folder takes everything below it, but not a sibling that only starts with its name.
    assertTrue(exclude.matcher(base + "/src/gen/out.ts").find());
    assertFalse(exclude.matcher(base + "/src/general.ts").find());
    // A file under src that does not end in .spec.ts is not matched by the exclusion.
    assertFalse(exclude.matcher(base + "/src/app/main.ts").find());
  }

  @Test
  void includeSpecsThatCannotMatchAreDropped() {
    // A trailing recursive wildcard, or two of them, leave no pattern at all.
    assertNull(TypeScriptConfigUtil.getRegularExpressionForGlobPattern(List.of("src/**"), "/p", TypeScriptConfigUtil.WildCardType.FILES));
    assertNull(TypeScriptConfigUtil.getRegularExpressionForGlobPattern(List.of("a/**/b/**/c.ts"), "/p", TypeScriptConfigUtil.WildCardType.FILES));
    // An empty spec list gives no pattern either.
    assertNull(TypeScriptConfigUtil.getRegularExpressionForGlobPattern(List.of(), "/p", TypeScriptConfigUtil.WildCardType.FILES));
    // Excluding with a trailing recursive wildcard is allowed.
    assertNotNull(TypeScriptConfigUtil.getRegularExpressionForGlobPattern(List.of("out/**"), "/p", TypeScriptConfigUtil.WildCardType.EXCLUDE));
  }

  @Test
  void excludingTheBareRootExcludesEveryPathBelowIt() {
    // With base /p, the spec / covers /p/a.ts.
    assertTrue(pattern(List.of("/"), "/p", TypeScriptConfigUtil.WildCardType.EXCLUDE).matcher("/p/a.ts").find());
  }

  @Test
  void runningServicesAreReportedByIdAndVersion() {
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    // The collector class is matched by name and reached through the registry, and an
    // AssertionError explains a missing registration.
    ProjectUsagesCollector collector = (ProjectUsagesCollector)registry.getExtensions("com.intellij.statistics.projectUsagesCollector").stream()
      .map(registry::getInstance)
      .filter(it -> it.getClass().getName().equals("com.intellij.lang.javascript.service.JSServiceCollector"))
      .findFirst().orElseThrow(() -> new AssertionError("the descriptor registers no language service collector"));

    // Two equal created ts services, a vue service that is not created, a created service with an
    // unrecognized id and no version, and a service that is no TypeScript service.
    List<JSLanguageService> services = List.of(
      new TsService("ts", "5.4.2", true), new TsService("ts", "5.4.2", true), new TsService("vue", "5.0.0", false),
      new TsService("my-service", null, true), new OtherService("flow-lsp"));
    // Registered so that the collector sees the list above; only getAllServices returns anything.
    registry.registerExtensionInstance("JavaScript.languageServiceProvider", new JSLanguageServiceProvider() {
      @Override
      public List<? extends JSLanguageService> getAllServices() {
        return services;
      }

      @Override
      public JSLanguageService getService(VirtualFile file) {
        return null;
      }

      @Override
      public boolean isCandidate(VirtualFile file) {
        return false;
      }
    });

    // In the expected set, flow-lsp keeps its own id and, having no version method of its own, is
    // reported as unknown.
    Set<MetricEvent> metrics = collector.getMetrics(ProjectManager.getInstance().getDefaultProject());
    // Services not created are skipped, equal ones merge, unknown ids become "other", and a service without a version is "unknown".
    assertEquals(Set.of(new MetricEvent("js.service", List.of("ts", "5.4.2")),
                        new MetricEvent("js.service", List.of("other", "unknown")),
                        new MetricEvent("js.service", List.of("flow-lsp", "unknown"))), metrics);
  }

  /**
   * Asserts non-null before compiling, so specs that produce no expression fail with the specs in
   * the message instead of a NullPointerException from Pattern.compile.
   */
  private static Pattern pattern(List<String> specs, String base, TypeScriptConfigUtil.WildCardType usage) {
    String regex = TypeScriptConfigUtil.getRegularExpressionForGlobPattern(specs, base, usage);
    assertNotNull(regex, "no pattern for " + specs);
    return Pattern.compile(regex);
  }

  /**
   * Copies each element of a JSON array as its string value, keeping the order.
   */
  private static List<String> strings(JsonArray array) {
    List<String> result = new ArrayList<>();
    array.forEach(element -> result.add(element.getAsString()));
    return result;
  }

  /**
   * A language service with a fixed id that reports itself created unless a subclass overrides
   * that; its highlighting and file checks return null or false.
   */
  private static class OtherService implements JSLanguageService {
    private final String myId;

    OtherService(String id) {
      myId = id;
    }

    @Override
    public String getServiceId() {
      return myId;
    }

    @Override
    public boolean isServiceCreated() {
      return true;
    }

    @Override
    public Future<List<JSAnnotationError>> highlight(PsiFile file) {
      return null;
    }

    @Override
    public boolean canHighlight(PsiFile file) {
      return false;
    }

    @Override
    public boolean isAcceptable(VirtualFile file) {
      return false;
    }
  }

  /**
   * Adds a TypeScript version and a created flag. The version is parsed from its text on each
   * call, and a null text is expected to show up as unknown in the metric.
   */
  private static final class TsService extends OtherService implements TypeScriptService {
    private final String myVersion;
    private final boolean myCreated;

    TsService(String id, String version, boolean created) {
      super(id);
      myVersion = version;
      myCreated = created;
    }

    @Override
    public boolean isServiceCreated() {
      return myCreated;
    }

    @Override
    public SemVer getServiceVersion() {
      return SemVer.parseFromText(myVersion);
    }

    @Override
    public boolean isServiceForFile(VirtualFile file) {
      return false;
    }

    @Override
    public boolean ensureServiceAvailable() {
      return false;
    }

    @Override
    public PsiElement[] getNavigationFor(Document document, PsiElement sourceElement) {
      return null;
    }

    @Override
    public void restart(boolean recreateToolWindow) {
    }
  }
}
