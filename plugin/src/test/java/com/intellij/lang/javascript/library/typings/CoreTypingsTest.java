/*
 * Checks the TypeScript typings service and the package.json typings contributor in the default
 * project. The service loads a stored state, reports the cached typings, maps a source package to
 * its typings package and saves its state again. Fetching the service twice confirms there is one
 * instance per project.
 */
package com.intellij.lang.javascript.library.typings;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.util.text.SemVer;
import org.junit.jupiter.api.Test;

import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/** The typings service and package.json contributor as the descriptor registers them. */
class CoreTypingsTest {
  @Test
  void theServiceRestoresVersionedTypingsOnlyAndMapsSourcePackagesToThem() {
    Project project = ProjectManager.getInstance().getDefaultProject();
    TypeScriptExternalDefinitionsService service = TypeScriptExternalDefinitionsService.getInstance(project);
    assertSame(service, TypeScriptExternalDefinitionsService.getInstance(project));

    // Only the entry with a version survives loading, as the next assertions show.
    service.loadState(new TypeScriptExternalDefinitionsServiceState(Map.of("@types/lodash", "4.14.0", "@types/noversion", "")));
    TypeScriptPackageName lodash = new TypeScriptPackageName("@types/lodash", SemVer.parseFromText("4.14.0"));
    assertEquals(Set.of(lodash), service.getCachedExternalDefinitions());
    // The plain name and the @types name both resolve to the same typings entry, and a package
    // with no cached typings gives null.
    assertEquals(lodash, service.resolveCachedExternalDefinitionForPackage("lodash"));
    assertEquals(lodash, service.resolveCachedExternalDefinitionForPackage("@types/lodash"));
    assertNull(service.resolveCachedExternalDefinitionForPackage("react"));
    assertEquals(Map.of("@types/lodash", "4.14.0"), service.getState().getPackages());

    // only typings packages are kept
    assertThrows(IllegalStateException.class,
                 () -> service.loadState(new TypeScriptExternalDefinitionsServiceState(Map.of("lodash", "4.17.21"))));
  }

  @Test
  void theRegisteredContributorOffersNothingForAProjectWithoutPackageJson() {
    // Picks the package.json contributor out of all registered contributors; orElseThrow fails the
    // test if none is registered.
    TypeScriptExternalDefinitionsContributor contributor = TypeScriptExternalDefinitionsContributor.getEP_NAME().getExtensionList().stream()
      .filter(c -> c instanceof TypeScriptPackageJsonExternalDefinitionsContributor).findFirst().orElseThrow();
    assertEquals(Set.of(), contributor.getTypeDefinitions(ProjectManager.getInstance().getDefaultProject()));
  }
}
