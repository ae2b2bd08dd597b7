/*
 * Finds the reference-path intention and the generated-files startup activity among the extension
 * instances the plugin registry creates, then drives each one directly. Availability is checked on
 * stub elements from TestElements, chained from a name token to a reference to a declaration in a
 * chosen file. The startup activity runs against the default project's exclude manager, which is
 * reset before and after.
 */
package com.intellij.lang.typescript;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.lang.typescript.intentions.TypeScriptGenerateReferencePathIntention;
import com.intellij.lang.typescript.settings.exclude.TypeScriptExcludeManager;
import com.intellij.lang.typescript.settings.exclude.TypeScriptGeneratedFilesStartupActivity;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** TypeScript editing jobs as the descriptor joins them. */
class TypeScriptReferencePathIntentionAndGeneratedFilesTest {
  private static final Project PROJECT = ProjectManager.getInstance().getDefaultProject();

  /**
   * Creates an instance of each registered intentionAction extension and keeps the first of this
   * class; orElseThrow fails the test when none is registered.
   */
  private static TypeScriptGenerateReferencePathIntention referencePathIntention() {
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    return registry.getExtensions("com.intellij.intentionAction").stream().map(registry::getInstance)
      .filter(TypeScriptGenerateReferencePathIntention.class::isInstance)
      .map(TypeScriptGenerateReferencePathIntention.class::cast).findFirst().orElseThrow();
  }

  /** A name token of a reference in the file `here`, of the language given, that resolves to a declaration in `target`. */
  private static PsiElement tokenResolvingInto(JSFile here, PsiFile target, com.intellij.lang.Language language) {
    // Builds the chain token, reference, declaration: the token's parent is the reference, the
    // reference resolves to a declaration whose containing file is target, and the token reports
    // the given language and the file here.
    PsiElement declaration = TestElements.of(PsiElement.class, Map.of("getContainingFile", target));
    JSReferenceExpression reference = TestElements.of(JSReferenceExpression.class, Map.of("resolve", declaration, "getParent", here));
    return TestElements.of(PsiElement.class, Map.of("getContainingFile", here, "getParent", reference, "getLanguage", language));
  }

  @Test
  void referencePathIntentionIsOfferedOnlyForATypeScriptReferenceIntoAnotherNonLibraryFile() {
    TypeScriptGenerateReferencePathIntention intention = referencePathIntention();
    assertEquals("Generate reference path comment", ((IntentionAction)intention).getText());

    JSFile here = TestElements.of(JSFile.class, Map.of("getName", "main.ts"));
    PsiFile other = TestElements.of(PsiFile.class, Map.of("getName", "shapes.ts"));
    // Offered: a TypeScript token that resolves into a different file, shapes.ts.
    assertTrue(intention.isAvailable(PROJECT, null, tokenResolvingInto(here, other, JavaScriptSupportLoader.TYPESCRIPT)));

    // the bundled base libraries are seen without a reference comment
    PsiFile lib = TestElements.of(PsiFile.class, Map.of("getName", "lib.es6.d.ts"));
    assertFalse(intention.isAvailable(PROJECT, null, tokenResolvingInto(here, lib, JavaScriptSupportLoader.TYPESCRIPT)));
    // a declaration of the same file needs none
    assertFalse(intention.isAvailable(PROJECT, null, tokenResolvingInto(here, here, JavaScriptSupportLoader.TYPESCRIPT)));
    // plain JavaScript has no reference comments
    assertFalse(intention.isAvailable(PROJECT, null, tokenResolvingInto(here, other, JavaScriptSupportLoader.ECMA_SCRIPT_6)));
  }

  @Test
  void generatedFilesStartupActivityProcessesAProjectOnceUntilTheSettingsVersionChanges() {
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    TypeScriptGeneratedFilesStartupActivity activity = registry.getExtensions("com.intellij.postStartupActivity").stream()
      .map(registry::getInstance).filter(TypeScriptGeneratedFilesStartupActivity.class::isInstance)
      .map(TypeScriptGeneratedFilesStartupActivity.class::cast).findFirst().orElseThrow();
    TypeScriptExcludeManager manager = TypeScriptExcludeManager.getInstance(PROJECT);
    // A fresh State makes the project look unprocessed to the activity.
    manager.loadState(new TypeScriptExcludeManager.State());
    try {
      // The first run does its work and returns a value.
      assertNotNull(activity.runActivityImpl(PROJECT));
      // no TypeScript sources here: nothing is excluded, yet the project counts as processed
      assertTrue(manager.isProjectProcessed());
      assertTrue(manager.getExcludedPaths().isEmpty());
      // The second run finds the project already processed and returns null.
      assertNull(activity.runActivityImpl(PROJECT));
    }
    finally {
      // Reset again, because the default project, and with it this manager, is shared with other
      // tests.
      manager.loadState(new TypeScriptExcludeManager.State());
    }
  }
}
