/*
 * Gets the declaration-mappings service of the default project, checks it is the implementation
 * class, and probes it with elements built from maps of method answers: an interface gets no
 * JavaScript sources, and an element of a .ts file gets no TypeScript sources and no single source
 * element. A second test checks that a function and a class whose constructor differ only in the
 * second parameter's type are not judged similar.
 */
package com.intellij.lang.typescript.psi;

import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.psi.PsiFile;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Only the project is shared by the tests; every element is built fresh inside each test.
 */
class CoreTypeScriptDeclarationMappingsImplTest {
  private final Project project = ProjectManager.getInstance().getDefaultProject();

  @Test
  void onlyDeclarationFilesMapToSourcesAndTypesOnlyDeclarationsHaveNoJavaScript() {
    TypeScriptDeclarationMappings mappings = project.getService(TypeScriptDeclarationMappings.class);
    assertInstanceOf(TypeScriptDeclarationMappingsImpl.class, mappings);

    // Interfaces exist only as types: no JavaScript source is looked for.
    assertTrue(mappings.getJSSourceElements(TestElements.of(TypeScriptInterface.class, Map.of())).isEmpty());

    // An element of a TypeScript source file (not a .d.ts) has no sources of its own to map to.
    PsiFile source = TestElements.of(PsiFile.class, Map.of("getName", "service.ts"));
    JSQualifiedNamedElement element = TestElements.of(JSQualifiedNamedElement.class, Map.of("getContainingFile", source));
    assertTrue(mappings.getTSSourceElements(element).isEmpty());
    assertTrue(mappings.getSourceElement(element).isEmpty());
  }

  @Test
  void aConstructorDifferingInItsSecondParameterTypeDoesNotMatch() {
    JSType string = TestElements.of(JSType.class, Map.of("getTypeText", "string"));
    JSType number = TestElements.of(JSType.class, Map.of("getTypeText", "number"));
    // Both sides take parameters a and b with a typed string; only b differs, number in the
    // constructor against string in the function, so the false result rests on the second
    // parameter's type text.
    TypeScriptFunction constructor = TestElements.of(TypeScriptFunction.class, Map.of("getParameters", new JSParameterListElement[]{
      TestElements.of(JSParameterListElement.class, Map.of("getName", "a", "getType", string)),
      TestElements.of(JSParameterListElement.class, Map.of("getName", "b", "getType", number))}));
    TypeScriptFunction function = TestElements.of(TypeScriptFunction.class, Map.of("getParameters", new JSParameterListElement[]{
      TestElements.of(JSParameterListElement.class, Map.of("getName", "a", "getType", string)),
      TestElements.of(JSParameterListElement.class, Map.of("getName", "b", "getType", string))}));
    // The class answers getConstructor with the constructor above and nothing else.
    JSClass<?> jsClass = TestElements.of(JSClass.class, Map.of("getConstructor", constructor));
    assertFalse(TypeScriptDeclarationMappingsImpl.areFunctionAndJSClassSimilar(function, jsClass));
  }
}
