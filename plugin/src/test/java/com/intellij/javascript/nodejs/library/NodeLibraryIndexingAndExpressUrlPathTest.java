/*
 * Covers three registered pieces. The Node core library provider offers no library for the default
 * project, even after a configured core version is stored in the project properties. The
 * node_modules indexing rules list package-specific excluded directories before the common ones,
 * and relate dev-dependency and indirect-dependency exclusions. The Express URL path parser reads
 * a colon segment as a path variable and anything else as an exact segment.
 */
package com.intellij.javascript.nodejs.library;

import com.intellij.javascript.microservices.express.ExpressFrameworkUrlPathSpecification;
import com.intellij.microservices.url.UrlPath;
import kotlin.jvm.functions.Function1;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class NodeLibraryIndexingAndExpressUrlPathTest {
  @Test
  void theNodeCoreLibraryIsOfferedOnlyForAConfiguredVersionWithDownloadedSources() {
    com.intellij.openapi.project.Project project = com.intellij.openapi.project.ProjectManager.getInstance().getDefaultProject();
    // findExtensionOrFail throws when the provider class is not registered, so this line also
    // checks registration.
    com.intellij.openapi.roots.AdditionalLibraryRootsProvider provider = com.intellij.openapi.roots.AdditionalLibraryRootsProvider.EP_NAME
      .findExtensionOrFail(com.intellij.javascript.nodejs.library.core.NodeCoreSyntheticLibraryProvider.class);
    assertTrue(provider.getAdditionalProjectLibraries(project).isEmpty());
    // a configured version alone offers nothing while no core sources have been fetched
    com.intellij.ide.util.PropertiesComponent.getInstance(project).setValue("javascript.nodejs.core.library.configured.version", "20.1.0");
    try {
      assertTrue(provider.getAdditionalProjectLibraries(project).isEmpty());
    }
    finally {
      com.intellij.ide.util.PropertiesComponent.getInstance(project).unsetValue("javascript.nodejs.core.library.configured.version");
    }
  }

  @Test
  void indexingRulesExcludeTestDirsEverywhereAndDevToolsAsIndirectDependencies() {
    // The rules are a single Kotlin object reached through INSTANCE.
    NodeModulesIndexingRulesProvider rules = NodeModulesIndexingRulesProvider.INSTANCE;
    // package-specific directories first, then those of every package
    assertEquals(List.of("build/plugins", "build/ts3.4/plugins", "test", "tests", "spec", "specs", "node_modules"),
                 rules.getExcludedDirs("pretty-format"));
    // A null package and an unlisted one such as "left-pad" both get only the common list.
    assertEquals(List.of("test", "tests", "spec", "specs", "node_modules"), rules.getExcludedDirs(null));
    assertEquals(List.of("test", "tests", "spec", "specs", "node_modules"), rules.getExcludedDirs("left-pad"));

    // Only membership is checked here, not the full list of inclusions for "nuxt".
    assertTrue(rules.getAdditionalInclusions("nuxt").contains("@nuxt/types"));
    assertTrue(rules.getAdditionalInclusions("left-pad").isEmpty());

    // excluded dev modules are excluded as indirect dependencies too, not the other way round
    assertTrue(rules.isDevDependencyExcluded("typescript"));
    assertTrue(rules.isIndirectDependencyExcluded("typescript"));
    assertTrue(rules.isIndirectDependencyExcluded("chokidar"));
    assertFalse(rules.isDevDependencyExcluded("chokidar"));
    assertFalse(rules.isIndirectDependencyExcluded("lodash"));
  }

  @Test
  void expressRoutesReadColonSegmentsAsPathVariables() {
    Function1<String, UrlPath.PathSegment> extractor =
      ExpressFrameworkUrlPathSpecification.INSTANCE.getParser().getCustomExtractor();
    // The parser's custom extractor may be null, so the test first requires that one exists.
    assertNotNull(extractor);

    UrlPath.PathSegment named = extractor.invoke(":id");
    assertEquals("id", assertInstanceOf(UrlPath.PathSegment.Variable.class, named).getVariableName());
    // A bare colon still gives a variable segment, only with a null name.
    UrlPath.PathSegment unnamed = extractor.invoke(":");
    assertNull(assertInstanceOf(UrlPath.PathSegment.Variable.class, unnamed).getVariableName());
    // A segment without a leading colon is kept as an exact segment holding its text.
    UrlPath.PathSegment exact = extractor.invoke("users");
    assertEquals("users", assertInstanceOf(UrlPath.PathSegment.Exact.class, exact).getValue());
  }
}
