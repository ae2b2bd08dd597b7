/*
 * Writes TypeScript class, ES6 class and TypeScript interface stubs to stub streams and reads them
 * back, then checks the PSI created from each read stub. declaration() builds the source elements
 * as proxies, written() serializes a stub into memory, and the stream constructors rebuild it;
 * createPsi then has to answer with what was written. The last test feeds
 * TypeScriptFileCachedDataEvaluator some proxy comments and an import statement, one after
 * another. Every visit goes into a single JSFileCachedData, so the referenced paths add up across
 * the calls.
 */
package com.intellij.lang.javascript;

import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6Class;
import com.intellij.lang.ecmascript6.stubs.impl.ES6ClassStubImpl;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.stubs.impl.TypeScriptClassStubImpl;
import com.intellij.lang.javascript.psi.stubs.impl.TypeScriptInterfaceStubImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.ecmascript6.TypeScriptFileCachedDataEvaluator;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.stubs.impl.JSFileCachedData;
import com.intellij.lang.typescript.psi.TypeScriptExternalModuleReference;
import com.intellij.psi.PsiComment;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Class-like stubs of the JavaScript core: what a class or interface stub writes comes back, and the element made from it answers
 * from the stub; and what a typed file's cached data records from its imports and reference comments.
 */
class CoreClassStubsAndFileCachedDataTest {
  /** A declaration of the interface that answers its name, namespace and kind; other booleans answer false, other values null. */
  private static <T> T declaration(Class<T> aClass, String name, String namespace, JSElementBase.ClassOrInterface kind, boolean deprecated) {
    // Access type and context are always PUBLIC and STATIC; name, kind and deprecation come from
    // the arguments.
    Map<String, Object> answers = new HashMap<>();
    answers.put("getName", name);
    // The namespace is mapped only when one is given; otherwise getNamespace answers null, and the
    // qualified name is the bare name, as with Widget below.
    if (namespace != null) answers.put("getNamespace", JSQualifiedNameImpl.fromQualifiedName(namespace));
    answers.put("getAccessType", JSAttributeList.AccessType.PUBLIC);
    answers.put("getJSContext", JSContext.STATIC);
    answers.put("isClassOrInterface", kind);
    answers.put("isDeprecated", deprecated);
    // Unmapped methods answer null, except primitive boolean ones, which answer false, because a
    // null there cannot be unboxed.
    return aClass.cast(Proxy.newProxyInstance(aClass.getClassLoader(), new Class<?>[]{aClass}, (proxy, method, args) -> {
      Object answer = answers.get(method.getName());
      return answer != null || method.getReturnType() != boolean.class ? answer : false;
    }));
  }

  private interface StubWriter {
    void write(StubOutputStream out) throws IOException;
  }

  /**
   * Serializes through the writer into memory and returns a stream over the same bytes.
   */
  private static StubInputStream written(StubWriter writer) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    writer.write(new StubOutputStream(bytes));
    return new StubInputStream(new ByteArrayInputStream(bytes.toByteArray()));
  }

  @Test
  void aTypeScriptClassStubKeepsNameNamespaceAndDeprecationAndItsClassAnswersFromThem() throws IOException {
    // The source is a deprecated class named Greeter in the namespace app.ui.
    TypeScriptClassStubImpl stub = new TypeScriptClassStubImpl(
      declaration(TypeScriptClass.class, "Greeter", "app.ui", JSElementBase.ClassOrInterface.CLASS, true), null, JSStubElementTypes.TYPESCRIPT_CLASS);
    TypeScriptClassStubImpl read = new TypeScriptClassStubImpl(written(stub::serialize), null, JSStubElementTypes.TYPESCRIPT_CLASS);
    assertEquals("Greeter", read.getName());
    // The qualified name joins namespace and name with a dot: app.ui and Greeter give
    // app.ui.Greeter.
    assertEquals("app.ui.Greeter", read.getQualifiedName());
    assertFalse(read.isInterface());
    assertEquals(JSElementBase.ClassOrInterface.CLASS, read.isClassOrInterface());

    // The class made from the read stub answers the qualified name, deprecation and kind that were
    // written.
    TypeScriptClass psi = read.createPsi();
    assertEquals("app.ui.Greeter", psi.getQualifiedName());
    assertTrue(psi.isDeprecated());
    assertFalse(psi.isInterface());
    assertEquals(JSElementBase.ClassOrInterface.CLASS, psi.isClassOrInterface());
  }

  @Test
  void anES6ClassAndATypeScriptInterfaceComeBackAsTheirOwnKindOfClass() throws IOException {
    ES6ClassStubImpl es6 = new ES6ClassStubImpl(
      declaration(ES6Class.class, "Widget", null, JSElementBase.ClassOrInterface.CLASS, false), null, ES6ElementTypes.CLASS);
    // No namespace was given, so the qualified name is just Widget.
    ES6Class es6Class = new ES6ClassStubImpl(written(es6::serialize), null, ES6ElementTypes.CLASS).createPsi();
    assertEquals("Widget", es6Class.getQualifiedName());
    assertFalse(es6Class.isInterface());
    assertFalse(es6Class.isDeprecated());

    // The interface stub constructors take no element type, unlike the class stubs above.
    TypeScriptInterfaceStubImpl ts = new TypeScriptInterfaceStubImpl(
      declaration(TypeScriptInterface.class, "Shape", "geo", JSElementBase.ClassOrInterface.INTERFACE, false), null);
    TypeScriptInterfaceStubImpl read = new TypeScriptInterfaceStubImpl(written(ts::serialize), null);
    assertEquals(JSElementBase.ClassOrInterface.INTERFACE, read.isClassOrInterface());
    JSClass<?> shape = read.createPsi();
    assertEquals("Shape", shape.getName());
    assertEquals("geo.Shape", shape.getQualifiedName());
    assertTrue(shape.isInterface());
    // Only the interface stub itself was written, with no child stubs, so the interface made from
    // it has no functions.
    assertEquals(0, shape.getFunctions().length);
  }

  /**
   * Every method not in the map answers null, with no false for boolean methods as declaration()
   * gives.
   */
  private static <T> T answering(Class<T> aClass, Map<String, Object> answers) {
    return aClass.cast(Proxy.newProxyInstance(aClass.getClassLoader(), new Class<?>[]{aClass},
                                              (proxy, method, args) -> answers.get(method.getName())));
  }

  @Test
  void aTypedFileRecordsReferencePathCommentsAndExternalImportsAsPathsAndAnImportMakesItAModule() {
    // One cached-data object, filled by every visit below in turn.
    JSFileCachedData data = new JSFileCachedData();
    TypeScriptFileCachedDataEvaluator evaluator = new TypeScriptFileCachedDataEvaluator(data);
    // A triple-slash reference comment: its path attribute, typings/node.d.ts, is recorded.
    evaluator.visitComment(answering(PsiComment.class, Map.of("getTokenType", JSTokenTypes.END_OF_LINE_COMMENT,
                                                                "getText", "/// <reference path=\"typings/node.d.ts\" />")));
    // An ordinary comment that merely mentions a file name adds no path.
    evaluator.visitComment(answering(PsiComment.class, Map.of("getTokenType", JSTokenTypes.END_OF_LINE_COMMENT,
                                                                "getText", "// see node.d.ts")));
    assertEquals(java.util.Set.of("typings/node.d.ts"), data.getReferencedPaths());
    // Reference comments alone do not mark the file as having ES6 syntax.
    assertFalse(data.hasES6Syntax());

    // The module name node's text is quoted; it is recorded without the quotes, as ./lib.
    ASTNode moduleName = answering(ASTNode.class, Map.of("getText", "'./lib'"));
    TypeScriptExternalModuleReference reference = answering(TypeScriptExternalModuleReference.class, Map.of("findReferenceNode", moduleName));
    // An import with an external module reference adds its path to the earlier one and marks the
    // file as using ES6 syntax, which makes it a module.
    evaluator.visitTypeScriptImportStatement(answering(TypeScriptImportStatement.class, Map.of("getExternalModuleReference", reference,
                                                                                                "getQualifiedName", "lib")));
    assertEquals(java.util.Set.of("typings/node.d.ts", "./lib"), data.getReferencedPaths());
    assertTrue(data.hasES6Syntax());
  }
}
