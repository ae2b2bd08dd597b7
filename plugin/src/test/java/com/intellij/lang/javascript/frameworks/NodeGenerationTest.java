/*
 * Tests the framework indexing handlers that turn Dojo, MooTools, qooxdoo, Ext JS and jQuery calls
 * and properties into symbol declarations, and the Closure and AMD handlers that build, index and
 * serialize implicit elements. Each visitor test feeds PSI elements built by TestElements into a
 * JSSymbolVisitor whose processor is a recording proxy, then compares the recorded calls with the
 * expected declarations. The Closure and AMD tests instead take the handler from the registered
 * list and call its providers and indexing methods directly, catching index occurrences with a
 * small IndexSink. The recording list is cleared between cases, so each assertion covers one
 * input.
 */
package com.intellij.lang.javascript.frameworks;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.frameworks.amd.JSAmdBaseUrlIndex;
import com.intellij.lang.javascript.frameworks.amd.JSAmdIndexingHandler;
import com.intellij.lang.javascript.frameworks.amd.JSAmdPsiUtil;
import com.intellij.lang.javascript.frameworks.amd.JSNonFileAmdModuleReference;
import com.intellij.lang.javascript.frameworks.dojo.DojoFrameworkIndexingHandler;
import com.intellij.lang.javascript.frameworks.extjs.Ext4FrameworkHandler;
import com.intellij.lang.javascript.frameworks.extjs.ExtXTypeReference;
import com.intellij.lang.javascript.frameworks.gcl.JSGclIndexingHandler;
import com.intellij.lang.javascript.frameworks.jquery.JQueryFrameworkIndexingHandler;
import com.intellij.lang.javascript.frameworks.gcl.JSGclModulesIndex;
import com.intellij.lang.javascript.frameworks.mootools.MooToolsIndexingHandler;
import com.intellij.lang.javascript.frameworks.qxdoo.QxDooFrameworkHandler;
import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.index.JSIndexEntry;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.index.JSSymbolVisitor;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.lang.javascript.psi.literal.JSLiteralImplicitElementProvider;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.stubs.JSTypedefIndex;
import com.intellij.lang.javascript.psi.stubs.impl.JSElementIndexingDataImpl;
import com.intellij.lang.javascript.psi.stubs.impl.JSImplicitElementImpl;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubIndexKey;
import com.intellij.psi.PsiFile;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Framework indexing handlers of the symbol visitor's generation (Dojo, MooTools, qooxdoo) and the Ext JS xtype mark of typedefs. */
class NodeGenerationTest {
  /**
   * Shared containing file for the elements built here; the visitor tests also pass it to the
   * visitor, so both sides answer the same file.
   */
  private static final PsiFile FILE = TestElements.of(PsiFile.class, Map.of());

  /** What the visitor declares, one line per call of the symbol processor: method, namespace, name. */
  private static JSSymbolUtil.JavaScriptSymbolProcessorEx recording(List<String> calls) {
    // Every method call on the proxy goes to the one handler below, which appends to the caller's
    // list. Nothing is kept between proxies but that list.
    return (JSSymbolUtil.JavaScriptSymbolProcessorEx)Proxy.newProxyInstance(
      JSSymbolUtil.class.getClassLoader(), new Class<?>[]{JSSymbolUtil.JavaScriptSymbolProcessorEx.class}, (proxy, method, args) -> {
        if (method.getDeclaringClass() == Object.class) {
          // Object methods are answered without recording: equals is identity, hashCode is zero,
          // and toString answers a fixed label.
          return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "processor";
        }
        // Only methods whose names start with process or add are recorded. Any other processor
        // method is answered without leaving a trace.
        if (method.getName().startsWith("process") || method.getName().startsWith("add")) {
          StringBuilder call = new StringBuilder(method.getName());
          for (Object arg : args) {
            // Only String and JSNamespace arguments are written; other argument types are dropped.
            // A namespace prints as its qualified name in angle brackets, so the top-level
            // namespace prints as <> and a call with namespace my.ui and name Widget records
            // "processImplicitProperty <my.ui> Widget".
            if (arg instanceof String || arg instanceof com.intellij.lang.javascript.index.JSNamespace) {
              call.append(' ').append(arg instanceof String ? arg : "<" + ((com.intellij.lang.javascript.index.JSNamespace)arg).getQualifiedName() + ">");
            }
          }
          calls.add(call.toString());
        }
        // Every boolean method answers true and every other method answers null.
        return method.getReturnType() == boolean.class ? true : null;
      });
  }

  private static JSLiteralExpression literal(String text) {
    // The literal's text keeps its quotes, so tests pass "'each'" and not "each". The handlers
    // have to strip those quotes themselves.
    return TestElements.of(JSLiteralExpression.class, Map.of("getText", text, "getContainingFile", FILE));
  }

  private static JSCallExpression call(String qualifier, String name, JSExpression... arguments) {
    // The qualifier answers the same string as its text and as its reference name, so a handler
    // can match it either way.
    JSExpression q = TestElements.of(JSReferenceExpression.class, Map.of("getText", qualifier, "getReferenceName", qualifier));
    JSReferenceExpression callee = TestElements.of(JSReferenceExpression.class, Map.of("getReferenceName", name, "getQualifier", q));
    // call("dojo", "declare", a, b) models dojo.declare(a, b): the callee is a reference named
    // declare whose qualifier is dojo.
    return TestElements.of(JSCallExpression.class, Map.of("getMethodExpression", callee, "getArguments", arguments, "getContainingFile", FILE));
  }

  private static JSProperty property(String name, JSExpression value) {
    return TestElements.of(JSProperty.class, Map.of("getName", name, "getValue", value, "getContainingFile", FILE));
  }

  private static boolean registered(Class<?> handler) {
    // True when any handler from getIndexingHandlers is an instance of the given class.
    return FrameworkIndexingHandler.getIndexingHandlers().stream().anyMatch(handler::isInstance);
  }

  @Test
  void theRegisteredHandlersDeclareDojoClassesMooToolsAliasesAndQooxdooAccessorsThroughTheSymbolVisitor() {
    // All three handlers must be registered before their output can be expected from a plain
    // visitor.
    assertTrue(registered(DojoFrameworkIndexingHandler.class) && registered(MooToolsIndexingHandler.class) && registered(QxDooFrameworkHandler.class));
    List<String> calls = new ArrayList<>();
    // The visitor starts at the top-level namespace of an index entry built from a null
    // FileContent.
    JSSymbolVisitor visitor = new JSSymbolVisitor(new JSIndexEntry((com.intellij.util.indexing.FileContent)null).getTopLevelNs(), recording(calls), FILE);

    // dojo.declare("my.ui.Widget", "dijit._Widget", {...}): the class in its namespace, extending the quoted base
    visitor.visitJSCallExpression(call("dojo", "declare", literal("\"my.ui.Widget\""), literal("'dijit._Widget'"),
                                       TestElements.of(JSObjectLiteralExpression.class, Map.of())));
    // Both quote styles are stripped. The class name is split at its last dot into namespace my.ui
    // and name Widget, and the base type is recorded with both full names.
    assertEquals(List.of("processImplicitProperty <my.ui> Widget", "addBaseType my.ui.Widget dijit._Widget"), calls);

    // Array.alias("each", "forEach") adds Array.forEach
    calls.clear();
    // The second argument, forEach, becomes a member of the namespace named by the qualifier,
    // Array. The first argument, each, does not appear.
    visitor.visitJSCallExpression(call("Array", "alias", literal("'each'"), literal("'forEach'")));
    assertEquals(List.of("processImplicitNamespace <Array> forEach"), calls);

    // a qooxdoo "properties" literal gives a getter and a setter per property; other property names give nothing
    calls.clear();
    JSObjectLiteralExpression properties = TestElements.of(JSObjectLiteralExpression.class, Map.of(
      "getProperties", new JSProperty[]{property("width", literal("1")), property("enabled", literal("true"))}));
    // The property name decides: "properties" declares accessors while "members", given the same
    // literal, declares nothing. The accessor name is the property name with its first letter
    // upper-cased, so width gives getWidth and setWidth.
    visitor.visitJSProperty(property("properties", properties));
    visitor.visitJSProperty(property("members", properties));
    // The getter and setter of each property come together, in the order of the properties in the
    // literal.
    assertEquals(List.of("processFunction <> getWidth", "processFunction <> setWidth", "processFunction <> getEnabled",
                         "processFunction <> setEnabled"), calls);
  }

  @Test
  void callsOfOtherShapesDeclareNothing() {
    // This visitor has its own list, so an empty list here means none of the calls below declared
    // anything.
    List<String> calls = new ArrayList<>();
    JSSymbolVisitor visitor = new JSSymbolVisitor(new JSIndexEntry((com.intellij.util.indexing.FileContent)null).getTopLevelNs(), recording(calls), FILE);
    // a declare call on another object, a declare without its base argument, an alias with one argument
    visitor.visitJSCallExpression(call("dijit", "declare", literal("'a.B'"), literal("'C'")));
    visitor.visitJSCallExpression(call("dojo", "declare", literal("'a.B'")));
    visitor.visitJSCallExpression(call("Array", "alias", literal("'each'")));
    assertEquals(List.of(), calls);
    // an unquoted base is no base type: the class alone is declared
    visitor.visitJSCallExpression(call("dojo", "declare", literal("'a.B'"), literal("42")));
    assertEquals(List.of("processImplicitProperty <a> B"), calls);
    // a call of a function expression, (function () {...})(), is no framework call
    visitor.visitJSCallExpression(TestElements.of(JSCallExpression.class, Map.of(
      "getMethodExpression", TestElements.of(JSFunctionExpression.class, Map.of()), "getArguments", new JSExpression[0], "getContainingFile", FILE)));
    // The list still holds only the earlier declaration, so the function-expression call added
    // nothing.
    assertEquals(List.of("processImplicitProperty <a> B"), calls);
  }

  @Test
  void anXTypeTypedefIsToldByItsOneMarkAndKeepsItsType() {
    // The mark "@" is added to an index value that already carries a "12:" prefix. isExtXType then
    // recognises the marked value, and getTypeByIndexValue still recovers the type name from it.
    String marked = JSTypedefIndex.addAdditionalData("12:Ext.panel.Panel", "@");
    assertTrue(ExtXTypeReference.isExtXType(marked));
    assertEquals("Ext.panel.Panel", JSTypedefIndex.getTypeByIndexValue(marked));
    // A value with no mark is no xtype.
    assertFalse(ExtXTypeReference.isExtXType("12:Ext.panel.Panel"));
    // A doubled mark is no xtype either, so exactly one mark is accepted.
    assertFalse(ExtXTypeReference.isExtXType(JSTypedefIndex.addAdditionalData("12:Ext.panel.Panel", "@@")));
    // the reference names the xtype without its quotes
    assertEquals("panel", new ExtXTypeReference(literal("'panel'")).getCanonicalText());
  }

  @Test
  void aClosureModuleIsIndexedAsAClassMarkedForTheModulesIndexAndKeepsItsMarkInTheStubs() throws IOException {
    // The handler is taken from the registered list rather than constructed here, so this fails
    // when JSGclIndexingHandler is not registered.
    FrameworkIndexingHandler gcl = FrameworkIndexingHandler.getIndexingHandlers().stream()
      .filter(JSGclIndexingHandler.class::isInstance).findFirst().orElseThrow();
    // A provider asked for the method name "module" fills indexing data for literals that are
    // arguments of such calls.
    JSLiteralImplicitElementProvider provider = gcl.createLiteralImplicitElementProvider("module");
    JSLiteralExpression name = TestElements.of(JSLiteralExpression.class, Map.of("getText", "'app.ui.Main'", "isQuotedLiteral", true));
    JSElementIndexingDataImpl data = new JSElementIndexingDataImpl();
    // goog.module('app.ui.Main') is the accepted shape: qualifier goog and a quoted literal
    // argument.
    provider.fillIndexingData(name, call("goog", "module", name), data);
    // another object's module call, and an unquoted argument, add nothing
    provider.fillIndexingData(name, call("angular", "module", name), data);
    JSLiteralExpression unquoted = TestElements.of(JSLiteralExpression.class, Map.of("getText", "app", "isQuotedLiteral", false));
    provider.fillIndexingData(unquoted, call("goog", "module", unquoted), data);

    // One element from three fill calls shows that the angular call and the unquoted call each
    // added nothing.
    assertEquals(1, data.getImplicitElements().size());
    JSImplicitElement module = data.getImplicitElements().iterator().next();
    assertEquals("app.ui.Main", module.getQualifiedName());
    assertEquals(JSImplicitElement.Type.Class, module.getType());
    // The user string "gcl" marks the element as a Closure module; the indexing and serialization
    // steps below rely on it.
    assertEquals("gcl", module.getUserString());

    List<String> keys = new ArrayList<>();
    IndexSink sink = new IndexSink() {
      @Override
      public <Psi extends com.intellij.psi.PsiElement, K> void occurrence(StubIndexKey<K, Psi> indexKey, K value) {
        // Occurrences for JSGclModulesIndex are tagged "gcl:" so the assertion can tell them from
        // occurrences sent to any other index.
        keys.add(indexKey == JSGclModulesIndex.KEY ? "gcl:" + value : String.valueOf(value));
      }
    };
    // The handler answers false here, and its one occurrence puts the qualified name in the
    // modules index.
    assertFalse(gcl.indexImplicitElement(module, sink));
    assertEquals(List.of("gcl:app.ui.Main"), keys);

    // the mark survives the stub's round trip; an element of no framework keeps none and is not a module
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ((JSImplicitElementImpl)module).serialize(new DataOutputStream(bytes));
    // Deserialization yields a builder, and the provider is set again from the original element's
    // parent before the element is built.
    JSImplicitElementImpl read = JSImplicitElementImpl.deserialize(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())))
      .setProvider(module.getParent()).toImplicitElement();
    // The element read back equals the one written and still carries "gcl".
    assertEquals(module, read);
    assertEquals("gcl", read.getUserString());
    // An element built without a user string serves as the contrast case.
    JSImplicitElementImpl plain = new JSImplicitElementImpl.Builder("Main", null).setTypeString("Foo").toImplicitElement();
    bytes.reset();
    plain.serialize(new DataOutputStream(bytes));
    JSImplicitElementImpl plainRead = JSImplicitElementImpl.deserialize(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))).toImplicitElement();
    // Nothing is invented on read: no user string comes back, and the type string Foo survives the
    // round trip.
    assertNull(plainRead.getUserString());
    assertEquals("Foo", plainRead.getTypeString());
    keys.clear();
    // Without the mark the Closure handler sends nothing to the sink, even though the element has
    // a name.
    gcl.indexImplicitElement(plainRead, sink);
    assertEquals(List.of(), keys);
  }

  private static JSLiteralExpression quoted(String text) {
    // Unlike literal, this answers isQuotedLiteral true and has no containing file.
    return TestElements.of(JSLiteralExpression.class, Map.of("getText", text, "isQuotedLiteral", true));
  }

  @Test
  void requireConfigAndDefineCallsAreIndexedThroughTheAmdHandler() {
    FrameworkIndexingHandler amd = FrameworkIndexingHandler.getIndexingHandlers().stream()
      .filter(JSAmdIndexingHandler.class::isInstance).findFirst().orElseThrow();
    // The AMD handler offers a literal provider for "define" only.
    assertArrayEquals(new String[]{"define"}, amd.implicitProviderMethodNames());

    // require.config({baseUrl: "js/lib", paths: {jquery: "vendor/jquery", n: 42}})
    JSCallExpression config = call("require", "config");
    JSObjectLiteralExpression object = TestElements.of(JSObjectLiteralExpression.class, Map.of(
      "getParent", TestElements.of(JSArgumentList.class, Map.of("getParent", config))));
    // A baseUrl property gives an implicit element whose type string holds the unquoted path,
    // js/lib.
    JSElementIndexingData baseUrlData = amd.processAnyProperty(
      TestElements.of(JSProperty.class, Map.of("getName", "baseUrl", "getValue", quoted("\"js/lib\""), "getParent", object)), null);
    JSImplicitElement baseUrl = baseUrlData.getImplicitElements().iterator().next();
    assertEquals("js/lib", baseUrl.getTypeString());
    // paths holds one quoted value and one numeric one.
    JSObjectLiteralExpression paths = TestElements.of(JSObjectLiteralExpression.class, Map.of("getProperties", new JSProperty[]{
      property("jquery", quoted("'vendor/jquery'")), property("n", literal("42"))}));
    JSElementIndexingData pathsData = amd.processAnyProperty(
      TestElements.of(JSProperty.class, Map.of("getName", "paths", "getValue", paths, "getParent", object)), null);
    // The path map is serialized into the element's type string, and deserializeMap reads it back.
    // Only the quoted entry survives, so n: 42 is skipped.
    assertEquals(Map.of("jquery", "vendor/jquery"),
                 JSAmdIndexingHandler.deserializeMap(pathsData.getImplicitElements().iterator().next().getTypeString()));
    // a base URL with a scheme is not indexed
    assertNull(amd.processAnyProperty(
      TestElements.of(JSProperty.class, Map.of("getName", "baseUrl", "getValue", quoted("'http://cdn/js'"), "getParent", object)), null));

    // the base URL goes to its index when the implicit elements are indexed
    List<Object> keys = new ArrayList<>();
    // This sink keeps only occurrences for JSAmdBaseUrlIndex and ignores every other index.
    IndexSink sink = new IndexSink() {
      @Override
      public <Psi extends com.intellij.psi.PsiElement, K> void occurrence(StubIndexKey<K, Psi> indexKey, K value) {
        if (indexKey == JSAmdBaseUrlIndex.KEY) keys.add(value);
      }
    };
    // Indexing the base URL element sends one occurrence to the base-URL index, under the value
    // jsRequireBaseUrl.
    JSElementIndexingDataImpl.indexImplicitElement(baseUrl, sink);
    assertEquals(List.of("jsRequireBaseUrl"), keys);

    // define("app/main.js", [...], {...}): a stub, and the module name as an AMD namespace
    JSLiteralExpression name = quoted("'app/main.js'");
    // define is an unqualified reference, unlike the qualified calls built by call().
    JSReferenceExpression define = TestElements.of(JSReferenceExpression.class, Map.of("getReferenceName", "define"));
    JSCallExpression defineCall = TestElements.of(JSCallExpression.class, Map.of(
      "getMethodExpression", define, "getArguments", new JSExpression[]{name, TestElements.of(JSObjectLiteralExpression.class, Map.of())}));
    // A stub is wanted for the define call but not for require.config, even though both come from
    // the same handler.
    assertTrue(amd.shouldCreateStubForCallExpression(TestElements.of(ASTNode.class, Map.of("getPsi", defineCall))));
    assertFalse(amd.shouldCreateStubForCallExpression(TestElements.of(ASTNode.class, Map.of("getPsi", config))));
    JSElementIndexingDataImpl data = new JSElementIndexingDataImpl();
    // The name literal is both the provider's element and the first argument of the call it fills
    // data from.
    amd.createLiteralImplicitElementProvider("define").fillIndexingData(name, defineCall, data);
    JSImplicitElement module = data.getImplicitElements().iterator().next();
    // The module name drops the .js suffix, so 'app/main.js' gives app/main.
    assertEquals("app/main", module.getName());
    assertTrue(JSAmdPsiUtil.isAmdModuleName(module));
    // a module made by an object literal has no local alias
    amd.processCallExpression(defineCall, (JSElementIndexingData)data);
    assertEquals(Map.of("def", ""), data.getUserStrings());

    // a required module name with no path alias and no AMD module of that name indexed refers to nothing
    com.intellij.openapi.project.Project project = com.intellij.openapi.project.ProjectManager.getInstance().getDefaultProject();
    JSLiteralExpression required = TestElements.of(JSLiteralExpression.class, Map.of(
      "getText", "'lib/none'", "getContainingFile", FILE, "getProject", project,
      "getResolveScope", new com.intellij.psi.search.GlobalSearchScope() {
        @Override
        public com.intellij.openapi.project.Project getProject() {
          return project;
        }
      }));
    // lib/none has no path alias and no AMD module of that name is indexed, so multiResolve
    // returns an empty array.
    assertEquals(0, new JSNonFileAmdModuleReference(required).multiResolve(false).length);
  }

  @Test
  void extJsRegistersXTypesAsMarkedTypedefsAndGivesStoresAndConfigsTheirAccessors() {
    // The Ext JS handler must be registered for the visitor to produce the declarations expected
    // below.
    assertTrue(registered(Ext4FrameworkHandler.class));
    List<String> calls = new ArrayList<>();
    JSSymbolVisitor visitor = new JSSymbolVisitor(new JSIndexEntry((com.intellij.util.indexing.FileContent)null).getTopLevelNs(), recording(calls), FILE);

    // Ext.reg('mygrid', My.Grid): the xtype in the top-level namespace, and a typedef marked as an xtype
    JSReferenceExpression reg = TestElements.of(JSReferenceExpression.class, Map.of("getReferenceName", "reg", "getText", "Ext.reg"));
    // The text offset 20 of the class reference is what starts the typedef value asserted below.
    JSReferenceExpression grid = TestElements.of(JSReferenceExpression.class, Map.of("getText", "My.Grid", "getTextOffset", 20));
    visitor.visitJSCallExpression(TestElements.of(JSCallExpression.class, Map.of(
      "getMethodExpression", reg, "getArguments", new JSExpression[]{quoted("'mygrid'"), grid}, "getContainingFile", FILE)));
    assertEquals(List.of("processImplicitProperty <> mygrid", "addTypedef mygrid 20@My.Grid"), calls);
    // The type is recovered from that value, the same way as in the xtype test above.
    assertEquals("My.Grid", JSTypedefIndex.getTypeByIndexValue("20@My.Grid"));

    // stores: ['user', 'not-a-name'] gives getUserStore; config: {width: 1} gives getWidth, setWidth and applyWidth
    calls.clear();
    // Each quoted store name gives a getter built from the name with its first letter upper-cased
    // plus "Store", so 'user' gives getUserStore; 'not-a-name' gives nothing.
    visitor.visitJSProperty(property("stores", TestElements.of(JSArrayLiteralExpression.class, Map.of(
      "getExpressions", new JSExpression[]{quoted("'user'"), quoted("'not-a-name'")}))));
    JSObjectLiteralExpression config = TestElements.of(JSObjectLiteralExpression.class, Map.of("getProperties", new JSProperty[]{property("width", literal("1"))}));
    // Like qooxdoo properties, config gives a getter and a setter, and it adds an apply method as
    // well.
    visitor.visitJSProperty(property("config", config));
    assertEquals(List.of("processImplicitProperty <> getUserStore", "processFunction <> getWidth", "processFunction <> setWidth",
                         "processFunction <> applyWidth"), calls);
  }

  private static JSCallExpression jQueryCall(String qualifier, String name, JSExpression... arguments) {
    JSExpression q = TestElements.of(JSReferenceExpression.class, Map.of("getText", qualifier, "getReferenceName", qualifier));
    // The same as call, except that the qualifier is answered under getQualifier_2 rather than
    // getQualifier.
    JSReferenceExpression callee = TestElements.of(JSReferenceExpression.class, Map.of("getReferenceName", name, "getQualifier_2", q));
    return TestElements.of(JSCallExpression.class, Map.of("getMethodExpression", callee, "getArguments", arguments, "getContainingFile", FILE));
  }

  @Test
  void jQueryDeclaresWidgetsTheNamesItsEachLoopsMakeAndWhatExtendCopies() {
    // The jQuery handler must be registered for the visitor to produce the declarations expected
    // below.
    assertTrue(registered(JQueryFrameworkIndexingHandler.class));
    List<String> calls = new ArrayList<>();
    JSSymbolVisitor visitor = new JSSymbolVisitor(new JSIndexEntry((com.intellij.util.indexing.FileContent)null).getTopLevelNs(), recording(calls), FILE);

    // $.widget("ui.dialog", {...}) declares dialog in ui
    visitor.visitJSCallExpression(jQueryCall("$", "widget", quoted("\"ui.dialog\""), TestElements.of(JSObjectLiteralExpression.class, Map.of())));
    assertEquals(List.of("processImplicitProperty <ui> dialog"), calls);

    // jQuery.each(["Width", "scrollTop", "Foo"], function () {...}): innerWidth and outerWidth, scrollTop, nothing for Foo
    calls.clear();
    // The loop runs over three quoted names, and each is treated differently.
    JSArrayLiteralExpression names = TestElements.of(JSArrayLiteralExpression.class, Map.of(
      "getExpressions", new JSExpression[]{quoted("'Width'"), quoted("'scrollTop'"), quoted("'Foo'")}));
    // The declarations go to the namespace of the each call's qualifier, jQuery.
    visitor.visitJSCallExpression(jQueryCall("jQuery", "each", names, TestElements.of(JSFunctionExpression.class, Map.of())));
    // 'Width' gives both innerWidth and outerWidth, 'scrollTop' is declared as it is, and 'Foo'
    // gives nothing.
    assertEquals(List.of("processImplicitNamespace <jQuery> innerWidth", "processImplicitNamespace <jQuery> outerWidth",
                         "processImplicitNamespace <jQuery> scrollTop"), calls);

    // jQuery.extend(true, jQuery.fn, Draggable, Droppable): the target takes on each source
    calls.clear();
    // The first argument is the deep flag, a boolean literal. It is skipped, so the target is the
    // second argument.
    JSLiteralExpression deep = TestElements.of(JSLiteralExpression.class, Map.of("getText", "true", "isBooleanLiteral", true));
    JSReferenceExpression target = TestElements.of(JSReferenceExpression.class, Map.of("getText", "jQuery.fn"));
    visitor.visitJSCallExpression(jQueryCall("jQuery", "extend", deep, target,
                                             TestElements.of(JSReferenceExpression.class, Map.of("getText", "Draggable")),
                                             TestElements.of(JSReferenceExpression.class, Map.of("getText", "Droppable"))));
    // One exported namespace per source, in argument order, each naming the target jQuery.fn and
    // then the source.
    assertEquals(List.of("addExportedNamespace <jQuery.fn> <Draggable>", "addExportedNamespace <jQuery.fn> <Droppable>"), calls);
  }
}
