/*
 * Tests several registered pieces of the JavaScript core against hand-built proxies: the file stub
 * serializer's round trip of cached data and referenced paths, the template-literal type span stub
 * through its stub element type, the TypeScript reference importer, the general-cases indexing
 * handler that records base types of classes defined by calls, and the CSS reference providers and
 * injection check for JavaScript strings. Proxies from answering return the mapped value for a
 * method name and null otherwise. Fixtures nest a literal in an argument list in a call, and the
 * code under test walks up through getParent to find the call and its method name.
 */
package com.intellij.lang.javascript;

import com.intellij.codeInsight.daemon.ReferenceImporter;
import com.intellij.javascript.JavaScriptCssReferenceContributor;
import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.index.JSGeneralCasesHandler;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.stubs.impl.JSElementIndexingDataImpl;
import com.intellij.openapi.util.Pair;
import com.intellij.lang.javascript.psi.JSTestFileType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTemplateCasing;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTemplateLiteralTypeSpan;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTemplateLiteralTypeSpanStub;
import com.intellij.lang.javascript.psi.stubs.impl.JSFileCachedData;
import com.intellij.lang.javascript.psi.stubs.impl.JSFileStubImpl;
import com.intellij.lang.javascript.psi.stubs.impl.JSStubBase;
import com.intellij.lang.javascript.stubs.serializers.JSFileStubSerializer;
import com.intellij.lang.typescript.TypeScriptStubElementTypes;
import com.intellij.lang.typescript.psi.TypeScriptReferenceImporter;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceContributor;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.PsiReferenceRegistrar;
import com.intellij.util.ProcessingContext;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/**
 * JavaScript core rows: the file stub's serializer, the template-literal type stubs of the TypeScript element types, the
 * TypeScript importer of references as they are typed, the indexing handler of classes defined by calls, and CSS in
 * JavaScript strings (references and injection).
 */
class CoreStubsIndexingAndCssInjectionTest {
  private interface Writer {
    void write(StubOutputStream out) throws IOException;
  }

  /**
   * Serializes into memory and hands back a stream over the same bytes, so a deserializer reads
   * exactly what serialize wrote.
   */
  private static StubInputStream written(Writer writer) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    writer.write(new StubOutputStream(bytes));
    return new StubInputStream(new ByteArrayInputStream(bytes.toByteArray()));
  }

  /**
   * Unlike a proxy with a boolean fallback, every unlisted method returns null, so any
   * primitive-returning method the code under test calls on these proxies must be listed or the
   * call throws NullPointerException.
   */
  private static <T> T answering(Class<T> aClass, Map<String, Object> answers) {
    return aClass.cast(Proxy.newProxyInstance(aClass.getClassLoader(), new Class<?>[]{aClass},
                                              (proxy, method, args) -> answers.get(method.getName())));
  }

  @Test
  void aFileStubWrittenByItsSerializerComesBackWithItsCachedDataAndReferencedPaths() throws IOException {
    JSFileCachedData data = new JSFileCachedData();
    data.setHasJSXSyntax();
    data.setIsCommonJSModule();
    data.setTestFileType(JSTestFileType.QUNIT);
    data.setPragmaFlags(Map.of("@jsxImportSource", "preact"));
    data.addImportReference("React", "react");
    // Two referenced paths; they come back as a set, so their order is not checked.
    JSFileStubImpl stub = new JSFileStubImpl(JSFileElementTypes.FILE, data, Set.of("lib/a.d.ts", "lib/b.d.ts"));

    JSFileStubSerializer serializer = new JSFileStubSerializer(JSFileElementTypes.FILE);
    // The serializer's external id depends on the file element type, so FILE and ECMA6_FILE stubs
    // are told apart.
    assertNotEquals(serializer.getExternalId(), new JSFileStubSerializer(JSFileElementTypes.ECMA6_FILE).getExternalId());
    JSFileStubImpl read = serializer.deserialize(written(out -> serializer.serialize(stub, out)), null);

    assertEquals(Set.of("lib/a.d.ts", "lib/b.d.ts"), read.getReferencedPaths());
    assertSame(JSFileElementTypes.FILE, read.getFileElementType());
    JSFileCachedData readData = read.getCachedData();
    assertNotNull(readData);
    assertTrue(readData.hasJSXSyntax());
    assertTrue(readData.isCommonJSModule());
    // Flags never set read back false, which shows each flag is kept on its own rather than all
    // together.
    assertFalse(readData.mayHaveTests());
    assertFalse(readData.hasES6Syntax());
    assertEquals(JSTestFileType.QUNIT, readData.getTestFileType());
    assertEquals(Map.of("@jsxImportSource", "preact"), readData.getPragmaFlags());
    assertEquals(Map.of("React", "react"), readData.getImportReferences());
  }

  @Test
  void aFileStubWithNoDataOrPathsWritesEmptyOnesThatReadBackEmpty() throws IOException {
    JSFileStubImpl stub = new JSFileStubImpl(JSFileElementTypes.FILE, new JSFileCachedData(), Set.of());
    JSFileStubSerializer serializer = new JSFileStubSerializer(JSFileElementTypes.FILE);
    JSFileStubImpl read = serializer.deserialize(written(out -> serializer.serialize(stub, out)), null);
    assertEquals(Set.of(), read.getReferencedPaths());
    JSFileCachedData readData = read.getCachedData();
    assertNotNull(readData);
    assertNull(readData.getTestFileType());
    assertTrue(readData.getPragmaFlags().isEmpty());
    assertFalse(readData.hasJSXSyntax());
  }

  @Test
  void aTemplateLiteralTypeSpanStubComesBackThroughItsStubElementTypeAndItsElementHasThatType() throws IOException {
    // The span proxy answers only getCasing, the one value this stub takes from its element.
    TypeScriptTemplateLiteralTypeSpan span =
      answering(TypeScriptTemplateLiteralTypeSpan.class, Map.of("getCasing", TypeScriptTemplateCasing.CAPITALIZE));
    TypeScriptTemplateLiteralTypeSpanStub stub = TypeScriptStubElementTypes.TEMPLATE_LITERAL_TYPE_SPAN.createStub(span, null);
    // serialize is reached through JSStubBase, since the stub interface type is cast to get it.
    TypeScriptTemplateLiteralTypeSpanStub read =
      TypeScriptStubElementTypes.TEMPLATE_LITERAL_TYPE_SPAN.deserialize(written(((JSStubBase<?>)stub)::serialize), null);

    assertEquals(TypeScriptTemplateCasing.CAPITALIZE, read.getCasing());
    assertSame(TypeScriptStubElementTypes.TEMPLATE_LITERAL_TYPE_SPAN, read.getStubType());
    // The created element must carry the same stub element type and answer its casing from the
    // stub.
    TypeScriptTemplateLiteralTypeSpan element = ((JSStubBase<TypeScriptTemplateLiteralTypeSpan>)read).createPsi();
    assertSame(TypeScriptStubElementTypes.TEMPLATE_LITERAL_TYPE_SPAN,
               ((com.intellij.extapi.psi.StubBasedPsiElementBase<?>)element).getElementType());
    assertEquals(TypeScriptTemplateCasing.CAPITALIZE, element.getCasing());
  }

  @Test
  void theRegisteredTypeScriptImporterImportsNothingWhileImportsOnTheFlyAreOff() {
    // Picks the TypeScript importer from the registered reference importers; orElseThrow fails the
    // test if it is not registered.
    ReferenceImporter importer = ExtensionPointName.<ReferenceImporter>create("com.intellij.referenceImporter").getExtensionList().stream()
      .filter(TypeScriptReferenceImporter.class::isInstance).findFirst().orElseThrow();
    Project project = ProjectManager.getInstance().getDefaultProject();
    // A .ts file made from text in the default project, with its file type found from the name
    // "main.ts".
    PsiFile file = PsiFileFactory.getInstance(project)
      .createFileFromText("main.ts", FileTypeRegistry.getInstance().getFileTypeByFileName("main.ts"), "foo();");
    // An editor that answers null to every call, so the importer gets nothing from it.
    Editor editor = answering(Editor.class, Map.of());
    assertFalse(importer.autoImportReferenceAtCursor(editor, file));
  }

  /** A literal or reference proxy: its text, parent and, for a reference, its name. */
  private static <T> T named(Class<T> aClass, String text, Object parent) {
    // Copied into a HashMap because parent may be null and Map.of rejects null values; a text
    // starting with a single quote counts as a quoted literal, and the same text serves as a
    // reference name.
    Map<String, Object> answers = new java.util.HashMap<>(Map.of("getText", text, "getReferenceName", text, "isQuotedLiteral", text.startsWith("'")));
    answers.put("getParent", parent);
    return answering(aClass, answers);
  }

  @Test
  void theRegisteredGeneralCasesHandlerRecordsTheBaseClassesOfAClassDefinedByACallWithAnObjectLiteral() {
    // Picks the general-cases handler from the registered indexing handlers; the test fails if it
    // is missing.
    FrameworkIndexingHandler handler = FrameworkIndexingHandler.getIndexingHandlers().stream()
      .filter(JSGeneralCasesHandler.class::isInstance).findFirst().orElseThrow();
    assertTrue(java.util.Arrays.asList(handler.interestedProperties()).containsAll(java.util.List.of("extend", "Implements", "include")));

    // Ext.define('app.Grid', {extend: 'app.Panel', include: [Sortable, 'app.Paged']})
    JSCallExpression call = answering(JSCallExpression.class, Map.of());
    // The argument list's answers stay mutable because getArguments can only be added after the
    // object literal, whose parent is this list, exists; the proxy reads the map at call time.
    Map<String, Object> argumentAnswers = new java.util.HashMap<>(Map.of("getParent", call));
    JSArgumentList arguments = answering(JSArgumentList.class, argumentAnswers);
    JSObjectLiteralExpression members = answering(JSObjectLiteralExpression.class, Map.of("getParent", arguments));
    // The first argument, 'app.Grid', names the class being defined; the second holds the
    // properties.
    argumentAnswers.put("getArguments", new JSExpression[]{named(JSLiteralExpression.class, "'app.Grid'", arguments), members});

    JSElementIndexingData data = new JSElementIndexingDataImpl();
    JSLiteralExpression panel = named(JSLiteralExpression.class, "'app.Panel'", null);
    // False means the handler took the property; 'app.Panel' is recorded without its quotes as a
    // base of 'app.Grid'.
    assertFalse(handler.processProperty("extend", answering(JSProperty.class, Map.of("getValue", panel, "getParent", members)), data));
    // The include array mixes a reference, recorded by its name Sortable, and a quoted literal,
    // recorded unquoted.
    JSArrayLiteralExpression mixins = answering(JSArrayLiteralExpression.class, Map.of("getExpressions", new JSExpression[]{
      named(JSReferenceExpression.class, "Sortable", null), named(JSLiteralExpression.class, "'app.Paged'", null)}));
    assertFalse(handler.processProperty("include", answering(JSProperty.class, Map.of("getValue", mixins, "getParent", members)), data));
    // Pairs are class then base, in the order recorded: the extend value first, then the include
    // elements in array order.
    assertEquals(java.util.List.of(Pair.create("app.Grid", "app.Panel"), Pair.create("app.Grid", "Sortable"), Pair.create("app.Grid", "app.Paged")),
                 new java.util.ArrayList<>(data.getBaseTypes()));

    // a property of another name, or one outside a call's argument, records nothing and leaves the property to others
    JSElementIndexingData none = new JSElementIndexingDataImpl();
    // A property name outside the interested list is not taken, so the handler returns true.
    assertTrue(handler.processProperty("name", answering(JSProperty.class, Map.of("getValue", panel, "getParent", members)), none));
    // This object literal's parent is the call itself rather than an argument list, so the handler
    // does not find a defining call.
    JSObjectLiteralExpression loose = answering(JSObjectLiteralExpression.class, Map.of("getParent", call));
    assertTrue(handler.processProperty("extend", answering(JSProperty.class, Map.of("getValue", panel, "getParent", loose)), none));
    // Base types may be null or empty when nothing was recorded, so both count.
    assertTrue(none.getBaseTypes() == null || none.getBaseTypes().isEmpty());
  }

  /** A quoted literal that is the only argument of a call of the method name: $('...'), el.addClass('...'). */
  private static JSLiteralExpression argumentOfCall(String methodName, String text) {
    // The method reference gives the same name both as its referenced name and as its text.
    JSReferenceExpression method = answering(JSReferenceExpression.class, Map.of("getReferencedName", methodName, "getText", methodName));
    JSCallExpression call = answering(JSCallExpression.class, Map.of("getMethodExpression", method));
    Map<String, Object> argumentAnswers = new java.util.HashMap<>(Map.of("getParent", call));
    JSArgumentList arguments = answering(JSArgumentList.class, argumentAnswers);
    // The node answers the literal's text and length, e.g. 10 for 'div.item' with its quotes.
    com.intellij.lang.ASTNode node = answering(com.intellij.lang.ASTNode.class, Map.of("getText", text, "getTextLength", text.length()));
    Map<String, Object> answers = new java.util.HashMap<>(Map.of("getText", text, "getParent", arguments, "isQuotedLiteral", true, "getNode", node));
    JSLiteralExpression literal = answering(JSLiteralExpression.class, answers);
    // Added after the literal exists, making it the call's only argument.
    argumentAnswers.put("getArguments", new JSExpression[]{literal});
    return literal;
  }

  private static java.util.List<String> ranges(PsiReference[] references) {
    // Each reference becomes its superclass's simple name plus its range in the element, e.g.
    // "CssClassOrIdReference(5,9)".
    return java.util.Arrays.stream(references).map(r -> r.getClass().getSuperclass().getSimpleName() + r.getRangeInElement()).toList();
  }

  @Test
  void theRegisteredCssContributorGivesSelectorClassAndIdReferencesInJavaScriptStrings() {
    // Finds the contributor among the registered reference-contributor extensions by class name
    // and gets its instance from the registry.
    com.intellij.ide.plugins.PluginDescriptorRegistry registry = com.intellij.ide.plugins.PluginDescriptorRegistry.getInstance();
    PsiReferenceContributor contributor = (PsiReferenceContributor)registry.getExtensions("com.intellij.psi.referenceContributor").stream()
      .filter(r -> JavaScriptCssReferenceContributor.class.getName().equals(r.getClassName()))
      .map(registry::getInstance).findFirst().orElseThrow();
    java.util.List<PsiReferenceProvider> providers = new java.util.ArrayList<>();
    // Collects providers in registration order and ignores patterns and priorities, so the tests
    // call each provider directly on fixtures the patterns would otherwise filter.
    contributor.registerReferenceProviders(new PsiReferenceRegistrar() {
      @Override
      public <T extends PsiElement> void registerReferenceProvider(@org.jetbrains.annotations.NotNull com.intellij.patterns.ElementPattern<T> pattern,
                                                                   @org.jetbrains.annotations.NotNull PsiReferenceProvider provider, double priority) {
        providers.add(provider);
      }
    });
    // Two providers: index 0 handles selectors and class-name methods, index 1 the DOM's lookups
    // by id or class name.
    assertEquals(2, providers.size());
    ProcessingContext context = new ProcessingContext();
    // an element selector with a class: the element name, then the class after its mark
    assertEquals(java.util.List.of("PsiReferenceBase(1,4)", "CssClassOrIdReference(5,9)"),
                 ranges(providers.get(0).getReferencesByElement(argumentOfCall("$", "'div.item'"), context)));
    // a class method takes each blank-separated name as a class
    assertEquals(java.util.List.of("CssClassOrIdReference(1,5)", "CssClassOrIdReference(6,10)"),
                 ranges(providers.get(0).getReferencesByElement(argumentOfCall("addClass", "'open wide'"), context)));
    // blanks before the first name are skipped
    assertEquals(java.util.List.of("CssClassOrIdReference(2,6)", "CssClassOrIdReference(7,11)"),
                 ranges(providers.get(0).getReferencesByElement(argumentOfCall("addClass", "' open wide'"), context)));
    // a selector with combinators gives none
    assertEquals(0, providers.get(0).getReferencesByElement(argumentOfCall("$", "'ul > li'"), context).length);
    // the DOM's lookups by id or class name take the whole string
    assertEquals(1, providers.get(1).getReferencesByElement(argumentOfCall("getElementById", "'main'"), context).length);
  }

  /**
   * Each fixture makes the string the only argument of a call of the given name, which is how the
   * check finds a selector call.
   */
  @Test
  void cssIsInjectedOnlyIntoNontrivialSelectorsHandedToSelectorCalls() {
    // A combinator and a pseudo-class make these selectors more than names, marks and blanks, so
    // CSS is injected.
    assertTrue(JSInjectionController.willInjectCss(argumentOfCall("$", "'#main > li:first-child'")));
    assertTrue(JSInjectionController.willInjectCss(argumentOfCall("querySelectorAll", "'input[type=text]'")));
    // names, marks and blanks only are too simple
    assertFalse(JSInjectionController.willInjectCss(argumentOfCall("$", "'#main .item'")));
    // HTML handed to jQuery, a '#' after '=', a '%' or '?', a value starting with a digit, or a call taking no selector
    assertFalse(JSInjectionController.willInjectCss(argumentOfCall("$", "'<li>a</li>'")));
    assertFalse(JSInjectionController.willInjectCss(argumentOfCall("$", "'a[href=#top]'")));
    assertFalse(JSInjectionController.willInjectCss(argumentOfCall("$", "'li:nth-child(50%)'")));
    // Here the digit comes after a blank that follows the '=', and injection is still refused.
    assertFalse(JSInjectionController.willInjectCss(argumentOfCall("$", "'input[size= 2]'")));
    assertFalse(JSInjectionController.willInjectCss(argumentOfCall("alert", "'#main > li'")));
    // class methods count for references only
    assertFalse(JSInjectionController.willInjectCss(argumentOfCall("addClass", "'a > b'")));
  }
}
