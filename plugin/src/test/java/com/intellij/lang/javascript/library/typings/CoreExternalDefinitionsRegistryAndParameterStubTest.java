/*
 * Checks the typings registry as an application service, whose persisted state restores module
 * dependencies and whose typings-version cache answers what was set. Also checks that the
 * parameter stub's rest and optional flags and its type string survive a write to and a read from
 * the stub stream.
 */
package com.intellij.lang.javascript.library.typings;

import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.stubs.impl.JSParameterStubImpl;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.util.text.SemVer;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/** The typings registry as the application service the descriptor registers, and the parameter stub's rest and optional rules. */
class CoreExternalDefinitionsRegistryAndParameterStubTest {
  /**
   * Copies the dependencies of the first state entry with this name into a set so the check
   * ignores order; gives null when no entry has the name.
   */
  private static Object dependenciesOf(TypeScriptExternalDefinitionsRegistry registry, String name) {
    return registry.getState().getDependencies().stream().filter(it -> it.getName().equals(name))
      .map(it -> Set.copyOf(it.getDependencies())).findFirst().orElse(null);
  }

  @Test
  void theRegistryRestoresVersionedDependenciesOnlyAndAnswersSeededTypingsVersions() {
    TypeScriptExternalDefinitionsRegistry registry = TypeScriptExternalDefinitionsRegistry.getInstance();
    // Two lookups return the same instance.
    assertSame(registry, TypeScriptExternalDefinitionsRegistry.getInstance());

    TypeScriptPackageName lodash = TypeScriptPackageName.Companion.from("rj1-lodash", "4.17.21");
    // The second entry has an empty version and is expected to be dropped when loaded.
    registry.loadState(new TypeScriptExternalDefinitionsRegistry.State(List.of(
      new TypeScriptExternalDefinitionsRegistry.ModuleDependenciesState("rj1-lodash", "4.17.21", List.of("rj1-dep")),
      new TypeScriptExternalDefinitionsRegistry.ModuleDependenciesState("rj1-noversion", "", List.of("rj1-other")))));
    assertEquals(Set.of("rj1-dep"), dependenciesOf(registry, "rj1-lodash"));
    // entries already held win over later persisted ones; versionless entries are not restored
    registry.loadState(new TypeScriptExternalDefinitionsRegistry.State(List.of(
      new TypeScriptExternalDefinitionsRegistry.ModuleDependenciesState("rj1-lodash", "4.17.21", List.of("rj1-changed")))));
    assertEquals(Set.of("rj1-dep"), dependenciesOf(registry, "rj1-lodash"));
    assertTrue(registry.getState().getDependencies().stream().noneMatch(it -> it.getName().equals("rj1-noversion")));

    SemVer version = SemVer.parseFromText("4.14.0");
    registry.setTypingsVersionForPackage(lodash, version);
    // The version that was set is returned as the same object, not as a parsed copy.
    assertSame(version, registry.findMatchedTypingsVersion(lodash));
  }

  /**
   * Serializes the stub into bytes and builds a fresh stub from them with no parent stub and the
   * formal-parameter element type, so only the written fields carry over.
   */
  private static JSParameterStubImpl reread(JSParameterStubImpl stub) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    stub.serialize(new StubOutputStream(bytes));
    return new JSParameterStubImpl(new StubInputStream(new ByteArrayInputStream(bytes.toByteArray())), null,
                                   JSStubElementTypes.FORMAL_PARAMETER);
  }

  @Test
  void aParameterStubTypesRestAsArrayIsOptionalWithAnInitializerAndKeepsBothThroughTheStream() throws IOException {
    // Declared as rest with type string and no initializer: it reports Array as its type string
    // and is not optional.
    JSParameterStubImpl rest = new JSParameterStubImpl("args", true, "string", null, null);
    assertTrue(rest.isRest());
    assertFalse(rest.isOptional());
    assertEquals("Array", rest.getTypeString());

    // The initializer 0 makes this parameter optional, and its declared type number is kept as is.
    JSParameterStubImpl optional = new JSParameterStubImpl("a", false, "number", "0", null);
    assertFalse(optional.isRest());
    assertTrue(optional.isOptional());
    assertEquals("number", optional.getTypeString());
    assertNull(optional.getIndexingData());

    // After the round trip, the rest flag, the non-optional state and the Array type string all
    // come back.
    JSParameterStubImpl restRead = reread(rest);
    assertTrue(restRead.isRest());
    assertFalse(restRead.isOptional());
    assertEquals("Array", restRead.getTypeString());
    JSParameterStubImpl optionalRead = reread(optional);
    assertTrue(optionalRead.isOptional());
    assertEquals("a", optionalRead.getName());
  }
}
