/*
 * Exercises the JavaScript code generation pieces without real source. Generate actions come from
 * the plugin registry by id, while classes, fields and property signatures are TestElements
 * proxies that answer only the methods named in their maps. Handlers collect candidate fields from
 * those proxies, and TypeScriptImplementFieldsFix and the signature generators turn data into
 * member text. The unique-name helper and the template body loader are called directly. Unanswered
 * lookups such as findFunctionByNameAndKind return null, which the tests use to mean that no
 * accessor or constructor exists yet.
 */
package com.intellij.lang.javascript.generation;

import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.refactoring.extractMethod.signatureGenerator.JSFunctionSignatureGenerator;
import com.intellij.lang.javascript.refactoring.extractMethod.signatureGenerator.JSFunctionSignatureInfo;
import com.intellij.lang.javascript.refactoring.extractMethod.signatureGenerator.TypeScriptFunctionSignatureGenerator;
import com.intellij.lang.javascript.refactoring.introduce.BasicIntroducedEntityInfoProvider;
import com.intellij.lang.javascript.validation.fixes.TypeScriptImplementFieldsFix;
import com.intellij.lang.javascript.validation.fixes.TypeScriptImplementMemberUtil;
import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.util.IncorrectOperationException;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/** The Generate actions of JavaScript classes as the descriptor registers them, the fields they offer, and the member texts the implement fixes write. */
class EditingGenerateTest {
  /**
   * Fails with the id as its message when no action is registered under it, then instantiates the
   * registered class and casts it to a Generate action.
   */
  private static BaseJSGenerateAction action(String id) {
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    PluginDescriptorRegistry.Registration registration = registry.findAction(id);
    assertNotNull(registration, id);
    return (BaseJSGenerateAction)registry.getInstance(registration);
  }

  /**
   * An empty file whose type is chosen from the name's extension, so main.js and main.ts give
   * JavaScript and TypeScript files.
   */
  private static PsiFile file(String name) {
    return PsiFileFactory.getInstance(ProjectManager.getInstance().getDefaultProject())
      .createFileFromText(name, FileTypeRegistry.getInstance().getFileTypeByFileName(name), "");
  }

  private static JSClass jsClass(Map<String, ?> answers) {
    return TestElements.of(JSClass.class, answers);
  }

  /**
   * The attribute list answers hasModifier with the same flag whatever modifier is asked, so
   * isStatic marks the field as static.
   */
  private static JSField field(String name, boolean isStatic, PsiFile file) {
    JSAttributeList attributes = TestElements.of(JSAttributeList.class, Map.of("hasModifier", isStatic));
    return TestElements.of(JSField.class, Map.of("getName", name, "getAttributeList", attributes, "getContainingFile", file,
                                                 "getLanguage", file.getLanguage()));
  }

  /**
   * Lets the handler fill its candidate list from the class, then keeps only the names, in the
   * order the handler added them.
   */
  private static List<String> candidateNames(BaseJSGenerateHandler handler, JSClass clazz) {
    List<JSNamedElementNode> candidates = new ArrayList<>();
    handler.collectCandidates(clazz, candidates);
    List<String> names = new ArrayList<>();
    for (JSNamedElementNode candidate : candidates) names.add(candidate.getPsiElement().getName());
    return names;
  }

  @Test
  void generateActionsAreOfferedForClassesOnlyAndTheConstructorOneWhileNoneIsDeclared() {
    JSClass plainClass = jsClass(Map.of("getName", "Point"));
    JSClass anInterface = jsClass(Map.of("isInterface", true));
    JSFunction constructor = TestElements.of(JSFunction.class, Map.of());
    // Answers every function lookup with the constructor, so the class counts as already having
    // one.
    JSClass withConstructor = jsClass(Map.of("getName", "Point", "findFunctionByNameAndKind", constructor));
    PsiFile file = file("main.js");
    for (String id : List.of("JavaScriptGenerateGetAccessor", "JavaScriptGenerateSetAccessor", "JavaScriptGenerateGetSetAccessor")) {
      BaseJSGenerateAction accessors = action(id);
      assertInstanceOf(JavaScriptGenerateAccessorHandler.class, accessors.getGenerateHandler());
      assertTrue(accessors.isApplicableForMemberContainer(plainClass, file, null), id);
      assertFalse(accessors.isApplicableForMemberContainer(anInterface, file, null), id);
      // The file itself as the container is refused, even though it is a JavaScript file.
      assertFalse(accessors.isApplicableForMemberContainer(file, file, null), id);
    }
    BaseJSGenerateAction constructorAction = action("JavaScriptGenerateConstructor");
    assertInstanceOf(JavaScriptGenerateConstructorHandler.class, constructorAction.getGenerateHandler());
    assertTrue(constructorAction.isApplicableForMemberContainer(plainClass, file, null));
    assertFalse(constructorAction.isApplicableForMemberContainer(withConstructor, file, null));
    assertFalse(constructorAction.isApplicableForMemberContainer(anInterface, file, null));
  }

  @Test
  void accessorsAreOfferedForFieldsStillLackingThemAndTheConstructorTakesInstanceFieldsOnly() {
    PsiFile file = file("main.js");
    JSField size = field("_size", false, file);
    JSField count = field("count", true, file);
    JSField[] fields = {size, count};
    // There is no findFunctionByNameAndKind answer, so every accessor lookup returns null and both
    // fields still need accessors.
    JSClass bare = jsClass(Map.of("getFields", fields));
    JSFunction getter = TestElements.of(JSFunction.class, Map.of());
    // every accessor looked up is found: nothing is left to generate
    JSClass withAccessors = jsClass(Map.of("getFields", fields, "findFunctionByNameAndKind", getter));
    // Getter mode offers the static field too, in field order.
    assertEquals(List.of("_size", "count"), candidateNames(new JavaScriptGenerateAccessorHandler(JSGetterSetterGenerationMode.Getter), bare));
    assertEquals(List.of(), candidateNames(new JavaScriptGenerateAccessorHandler(JSGetterSetterGenerationMode.GetterAndSetter), withAccessors));
    // The constructor takes only the instance field; the static count is left out.
    assertEquals(List.of("_size"), candidateNames(new JavaScriptGenerateConstructorHandler(), bare));
  }

  @Test
  void anImplementedFieldIsWrittenWithItsTypeOrAloneAndAnUnnamedOneNotAtAll() {
    PsiFile file = file("main.ts");
    JSType number = JSNamedTypeFactory.createType("number", JSTypeSource.EMPTY_TS, JSContext.INSTANCE);
    JSTypeDeclaration declaration = TestElements.of(JSTypeDeclaration.class, Map.of());
    Map<String, Object> typed = new HashMap<>(Map.of("getName", "id", "getTypeDeclaration", declaration, "getJSType", number,
                                                      "getContainingFile", file, "getLanguage", file.getLanguage()));
    JSClass target = jsClass(Map.of("getName", "User"));
    TypeScriptImplementFieldsFix fix = new TypeScriptImplementFieldsFix(target);
    // A property named with one letter and no type yields x followed by whatever terminator
    // buildFunctionText writes. Dropping the first character keeps just that terminator, so the
    // expected text below does not hard-code it.
    String semicolon = fix.buildFunctionText(TestElements.of(TypeScriptPropertySignature.class, Map.of("getName", "x", "getContainingFile", file,
                                                                                                         "getLanguage", file.getLanguage())), null)
      .substring(1);
    // The expected form is the name, a colon with no space, the type's code-format text, then the
    // terminator.
    assertEquals("id:" + number.getTypeText(JSType.TypeTextFormat.CODE) + semicolon,
                 fix.buildFunctionText(TestElements.of(TypeScriptPropertySignature.class, typed), null));
    typed.remove("getName");
    // Without a name buildFunctionText returns an empty string, even though the type is still
    // there.
    assertEquals("", fix.buildFunctionText(TestElements.of(TypeScriptPropertySignature.class, typed), null));
  }

  @Test
  void functionHeadsCarryTypesInTypeScriptOnlyAndTakeTheirFormFromTheScope() {
    JSFunctionSignatureInfo method = new JSFunctionSignatureInfo("area");
    method.setScope(JSFunctionSignatureInfo.Scope.CLASS);
    method.setAccessType(JSAttributeList.AccessType.PROTECTED);
    method.setStatic(true);
    method.setTypeParameterList("T");
    method.addParameterAndType("width", "number");
    method.addParameterAndType("scale?", null);
    method.setReturnType("T");
    // The TypeScript form keeps access, static, type parameters, parameter types and the return
    // type; scale? has no type and is written bare.
    assertEquals("protected static area<T>(width: number, scale?): T", new TypeScriptFunctionSignatureGenerator().getSignature(method).toString());
    // The JavaScript form of the same info keeps only static, the name and the parameter names.
    assertEquals("static area(width, scale?)", new JSFunctionSignatureGenerator().getSignature(method).toString());

    JSFunctionSignatureInfo global = new JSFunctionSignatureInfo("run");
    global.setAsync(true);
    global.addParameterAndType("a", "string");
    // With no class scope set, the head is a plain function declaration with async in front.
    assertEquals("async function run(a)", new JSFunctionSignatureGenerator().getSignature(global).toString());
    global.setFunctionAnchor("Runner.prototype");
    // An anchor turns the head into an assignment of an anonymous function to anchor.name, and
    // TypeScript adds the parameter type.
    assertEquals("Runner.prototype.run = async function(a: string)", new TypeScriptFunctionSignatureGenerator().getSignature(global).toString());
  }

  @Test
  void anIntroducedNameTakenAlreadyGetsTheNextFreeNumber() {
    assertEquals("name", BasicIntroducedEntityInfoProvider.generateUniqueVariableName("name", null, Set.of(), true));
    // The first taken name gets the suffix 2, and the next free one after that is 3.
    assertEquals("name2", BasicIntroducedEntityInfoProvider.generateUniqueVariableName("name", null, Set.of("name"), true));
    assertEquals("name3", BasicIntroducedEntityInfoProvider.generateUniqueVariableName("name", null, Set.of("name", "name2"), true));
    // trailing digits are dropped before numbering again
    assertEquals("item", BasicIntroducedEntityInfoProvider.generateUniqueVariableName("item2", null, Set.of("item2"), true));
    // Both item and item2 are taken, so numbering starts again from the stripped base and lands on
    // item3.
    assertEquals("item3", BasicIntroducedEntityInfoProvider.generateUniqueVariableName("item2", null, Set.of("item", "item2"), true));
    // not an identifier: left as it is
    assertEquals("a-b", BasicIntroducedEntityInfoProvider.generateUniqueVariableName("a-b", null, Set.of("a-b"), true));
  }

  /**
   * A template whose property-based getText always throws: it throws the given unchecked exception
   * when there is one, and otherwise an IOException with the message bad template.
   */
  private static FileTemplate failingTemplate(RuntimeException unchecked) {
    return new FileTemplate() {
      @Override
      public String getText() {
        return "";
      }

      @Override
      public String getText(Properties attributes) throws java.io.IOException {
        if (unchecked != null) throw unchecked;
        throw new java.io.IOException("bad template");
      }

      @Override
      public FileTemplate clone() {
        return this;
      }
    };
  }

  @Test
  void aMethodBodyTemplateThatFailsIsReportedAsAnIncorrectOperationWhileCancellationPassesAsItIs() {
    // A checked IOException comes back wrapped, with the fixed message and the original exception
    // as its cause.
    IncorrectOperationException error = assertThrows(IncorrectOperationException.class,
                                                     () -> TypeScriptImplementMemberUtil.getBodyTextFromTemplate(failingTemplate(null), new Properties()));
    assertEquals("Failed to parse file template", error.getMessage());
    assertEquals("bad template", error.getCause().getMessage());
    ProcessCanceledException canceled = new ProcessCanceledException();
    // The cancellation arrives as the same instance, not wrapped.
    assertSame(canceled, assertThrows(ProcessCanceledException.class,
                                      () -> TypeScriptImplementMemberUtil.getBodyTextFromTemplate(failingTemplate(canceled), new Properties())));
  }
}
