/*
 * Writes stubs of several JavaScript and TypeScript PSI kinds, reads each back through its stream
 * constructor, and checks both the read stub and the PSI that createPsi builds on it. Source
 * elements are proxies that answer only the methods named in a map, so each test states exactly
 * which facts the stub must carry. readBack serializes any stub through JSStubBase and hands the
 * bytes to a lambda that calls the matching stream constructor; roundTrip does the same for type
 * aliases alone. qualified and alias supply a common base of name, namespace flag, public access,
 * static context and no class-or-interface.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.impl.ES6ExportDefaultAssignmentImpl;
import com.intellij.lang.ecmascript6.stubs.impl.ES6ExportDefaultAssignmentStubImpl;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypePredicate;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptFunctionExpressionImpl;
import com.intellij.psi.PsiElement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionProperty;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptFunctionPropertyImpl;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptEnumImpl;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSAttributeListImpl;
import com.intellij.lang.javascript.psi.impl.JSFunctionExpressionImpl;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.jsdoc.impl.JSDocCommentImpl;
import com.intellij.lang.javascript.types.JSAttributeListElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptTypeAliasImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import static org.junit.jupiter.api.Assertions.*;

/** Stubs of the core PSI (type alias, enum, attribute list, doc comment, function expression, TypeScript function expression,
 * TypeScript function property, export default): written, read back
 * and turned into PSI that answers from the stub. */
class CorePsiImplTest {

  /**
   * Like readBack, but fixed to type alias stubs; the stub is read back with a null parent.
   */
  private static TypeScriptTypeAliasStubImpl roundTrip(TypeScriptTypeAliasStubImpl stub) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    stub.serialize(new StubOutputStream(bytes));
    return new TypeScriptTypeAliasStubImpl(new StubInputStream(new ByteArrayInputStream(bytes.toByteArray())), null);
  }

  @Test
  void aliasStubReadBackBuildsPsiNamedFromTheStub() throws IOException {
    // Written with an explicit namespace; the read stub keeps the name and NONE for
    // class-or-interface.
    TypeScriptTypeAliasStubImpl read = roundTrip(new TypeScriptTypeAliasStubImpl(alias("Pair", true), null));
    assertEquals("Pair", read.getName());
    assertEquals(JSElementBase.ClassOrInterface.NONE, read.isClassOrInterface());

    TypeScriptTypeAlias psi = read.createPsi();
    assertInstanceOf(TypeScriptTypeAliasImpl.class, psi);
    // The PSI is backed by the read stub itself, not by a copy.
    assertSame(read, ((TypeScriptTypeAliasImpl)psi).getStub());
    assertEquals("Pair", psi.getName());
    assertFalse(psi.isInterface());
    assertEquals(JSElementBase.ClassOrInterface.NONE, psi.isClassOrInterface());
  }

  @Test
  void qualifiedNameIsIndexedOnlyForAnExplicitNamespace() throws IOException {
    // Only the alias with an explicitly declared namespace indexes its qualified name.
    assertTrue(roundTrip(new TypeScriptTypeAliasStubImpl(alias("A", true), null)).doIndexQualifiedName());
    assertFalse(roundTrip(new TypeScriptTypeAliasStubImpl(alias("B", false), null)).doIndexQualifiedName());
  }

  @Test
  void enumStubReadBackBuildsEnumPsiNamedFromTheStub() throws IOException {
    // The proxy takes the base answers from qualified; the lambda picks the enum's stream
    // constructor.
    TypeScriptEnumStubImpl written = new TypeScriptEnumStubImpl(proxy(TypeScriptEnum.class, qualified("Color", true)), null);
    TypeScriptEnumStubImpl read = readBack(written, in -> new TypeScriptEnumStubImpl(in, null));
    assertEquals("Color", read.getName());
    assertTrue(read.doIndexQualifiedName());

    TypeScriptEnum psi = read.createPsi();
    assertInstanceOf(TypeScriptEnumImpl.class, psi);
    assertSame(read, ((TypeScriptEnumImpl)psi).getStub());
    assertEquals("Color", psi.getName());
    assertFalse(psi.isInterface());
    assertEquals(JSElementBase.ClassOrInterface.NONE, psi.isClassOrInterface());
    // As with aliases, an enum without an explicit namespace does not index its qualified name.
    assertFalse(readBack(new TypeScriptEnumStubImpl(proxy(TypeScriptEnum.class, qualified("Local", false)), null),
                         in -> new TypeScriptEnumStubImpl(in, null)).doIndexQualifiedName());
  }

  @Test
  void attributeListStubKeepsModifiersAccessAndNamespaceForThePsi() throws IOException {
    // The same element type is passed to both the writing and the reading constructor.
    JSAttributeListElementType type = new JSAttributeListElementType("ATTRIBUTE_LIST");
    EnumSet<JSAttributeList.ModifierType> modifiers = EnumSet.of(JSAttributeList.ModifierType.STATIC, JSAttributeList.ModifierType.ASYNC);
    Map<String, Object> answers = new HashMap<>();
    // hasModifier is answered by a function of the call's arguments, true only for STATIC and
    // ASYNC.
    answers.put("hasModifier", (Function<Object[], Object>)args -> modifiers.contains(args[0]));
    answers.put("getExplicitAccessType", JSAttributeList.AccessType.PRIVATE);
    answers.put("getNamespace_2", "mx_internal");
    answers.put("hasPrivateSharp", true);
    JSAttributeListStubImpl read = readBack(new JSAttributeListStubImpl(proxy(JSAttributeList.class, answers), null, type),
                                            in -> new JSAttributeListStubImpl(in, null, type));

    JSAttributeList psi = read.createPsi();
    assertInstanceOf(JSAttributeListImpl.class, psi);
    // Every modifier value is checked, so the stub must keep exactly the two that were set.
    for (JSAttributeList.ModifierType modifier : JSAttributeList.ModifierType.values()) {
      assertEquals(modifiers.contains(modifier), psi.hasModifier(modifier), modifier.name());
    }
    assertEquals(JSAttributeList.AccessType.PRIVATE, psi.getExplicitAccessType());
    // With PRIVATE given as the explicit access, the plain access type reads PRIVATE as well.
    assertEquals(JSAttributeList.AccessType.PRIVATE, psi.getAccessType());
    assertEquals("mx_internal", psi.getNamespace_2());
    assertTrue(psi.hasPrivateSharp());
  }

  @Test
  void attributeListWithoutWrittenAccessReadsBackNoAccess() throws IOException {
    JSAttributeListElementType type = new JSAttributeListElementType("ATTRIBUTE_LIST");
    Map<String, Object> answers = new HashMap<>();
    // Only hasModifier is answered. Explicit access and getNamespace_2 are therefore null from the
    // proxy and hasPrivateSharp is false, and the read PSI reports the same.
    answers.put("hasModifier", (Function<Object[], Object>)args -> false);
    JSAttributeListStubImpl read = readBack(new JSAttributeListStubImpl(proxy(JSAttributeList.class, answers), null, type),
                                            in -> new JSAttributeListStubImpl(in, null, type));
    JSAttributeList psi = read.createPsi();
    assertNull(psi.getExplicitAccessType());
    assertNull(psi.getNamespace_2());
    assertFalse(psi.hasPrivateSharp());
    assertFalse(psi.hasModifier(JSAttributeList.ModifierType.EXPORT));
  }

  @Test
  void docCommentStubKeepsGenericsClassAndTagsForThePsi() throws IOException {
    Map<String, Object> answers = new HashMap<>();
    // Generic parameters come back in the order written.
    answers.put("getGenericParameters", Arrays.asList("K", "V"));
    answers.put("isClassExplicitly", true);
    answers.put("hasAbstractTag", true);
    answers.put("hasConstructsTag", false);
    answers.put("getExplicitName", "ns.Map");
    answers.put("getJSContext", JSContext.STATIC);
    // The context and browser family are enum values that must come back unchanged.
    answers.put("getBrowserFamily", JSDocComment.BrowserFamily.GECKO);
    JSDocCommentStubImpl read = readBack(new JSDocCommentStubImpl(proxy(JSDocComment.class, answers), null),
                                         in -> new JSDocCommentStubImpl(in, null));

    JSDocComment psi = read.createPsi();
    assertInstanceOf(JSDocCommentImpl.class, psi);
    assertEquals(List.of("K", "V"), psi.getGenericParameters());
    assertTrue(psi.isClassExplicitly());
    assertTrue(psi.hasAbstractTag());
    assertFalse(psi.hasConstructsTag());
    // hasInterfaceTag was never answered, so the proxy gave false and the stub kept false.
    assertFalse(psi.hasInterfaceTag());
    assertEquals(JSContext.STATIC, psi.getJSContext());
    assertEquals(JSDocComment.BrowserFamily.GECKO, psi.getBrowserFamily());
  }

  @Test
  void docCommentWithoutGenericsReadsBackAnEmptyList() throws IOException {
    Map<String, Object> answers = new HashMap<>();
    // An empty generic list reads back as empty; isClassExplicitly was not answered and reads back
    // false.
    answers.put("getGenericParameters", List.of());
    answers.put("getJSContext", JSContext.UNKNOWN);
    answers.put("getBrowserFamily", JSDocComment.BrowserFamily.ANY);
    JSDocCommentStubImpl read = readBack(new JSDocCommentStubImpl(proxy(JSDocComment.class, answers), null),
                                         in -> new JSDocCommentStubImpl(in, null));
    assertTrue(read.createPsi().getGenericParameters().isEmpty());
    assertFalse(read.isClassExplicitly());
  }

  @Test
  void functionExpressionStubKeepsNameAndShorthandArrowForThePsi() throws IOException {
    // The base answers name the function handler, with no explicit namespace.
    Map<String, Object> answers = qualified("handler", false);
    answers.put("isShorthandArrowFunction", true);
    JSFunctionExpressionStubImpl<JSFunctionExpression> written =
      new JSFunctionExpressionStubImpl<>(proxy(JSFunctionExpression.class, answers), null, JSStubElementTypes.FUNCTION_EXPRESSION);
    JSFunctionExpressionStubImpl<JSFunctionExpression> read = readBack(written, in -> new JSFunctionExpressionStubImpl<>(in, null));
    assertTrue(read.isShorthandArrowFunction());

    JSFunctionExpression psi = read.createPsi();
    assertInstanceOf(JSFunctionExpressionImpl.class, psi);
    assertEquals("handler", psi.getName());
    assertTrue(psi.isShorthandArrowFunction());
    // Neither flag was answered, so both read back false from the proxy default.
    assertFalse(psi.isAnonymousFunctionCall());
    assertFalse(psi.isGetProperty());
  }

  @Test
  void exportDefaultStubKeepsTheInitializerReference() throws IOException {
    Map<String, Object> answers = new HashMap<>();
    // Only the initializer reference is answered; the type holder, the JS type and the named
    // element all come back null.
    answers.put("getInitializerReference", "App");
    ES6ExportDefaultAssignmentStubImpl read =
      readBack(new ES6ExportDefaultAssignmentStubImpl(proxy(ES6ExportDefaultAssignment.class, answers), null),
               in -> new ES6ExportDefaultAssignmentStubImpl(in, null));
    assertEquals("App", read.getInitializerReference());
    assertNull(read.getJSTypeHolder());

    ES6ExportDefaultAssignment psi = read.createPsi();
    assertInstanceOf(ES6ExportDefaultAssignmentImpl.class, psi);
    assertEquals("App", psi.getInitializerReference());
    assertNull(psi.getJSType());
    assertNull(psi.getNamedElement());

    // With an empty map no initializer reference is written, and the PSI gives null for it.
    ES6ExportDefaultAssignmentStubImpl noReference =
      readBack(new ES6ExportDefaultAssignmentStubImpl(proxy(ES6ExportDefaultAssignment.class, new HashMap<>()), null),
               in -> new ES6ExportDefaultAssignmentStubImpl(in, null));
    assertNull(noReference.createPsi().getInitializerReference());
  }

  @Test
  void typeScriptFunctionExpressionStubKeepsTheWrittenReturnTypeForTypeScriptPsi() throws IOException {
    Map<String, Object> answers = qualified("load", false);
    // The return type element answers only getText, and that text is what the stub stores as the
    // return type string.
    answers.put("getReturnTypeElement", proxy(PsiElement.class, Map.of("getText", "Promise<string>")));
    answers.put("isShorthandArrowFunction", true);
    TypeScriptFunctionExpressionStubImpl read =
      readBack(new TypeScriptFunctionExpressionStubImpl(proxy(TypeScriptFunctionExpression.class, answers), null),
               in -> new TypeScriptFunctionExpressionStubImpl(in, null));
    assertEquals("Promise<string>", read.getReturnTypeString());
    // With a return type element present the return type counts as declared; the unwritten case
    // below shows that without one it does not.
    assertTrue(read.isReturnTypeExplicitlyDeclared());
    assertTrue(read.isShorthandArrowFunction());

    TypeScriptFunctionExpression psi = read.createPsi();
    assertInstanceOf(TypeScriptFunctionExpressionImpl.class, psi);
    assertSame(read, ((TypeScriptFunctionExpressionImpl)psi).getStub());
    assertEquals("load", psi.getName());
    assertEquals("Promise<string>", ((TypeScriptFunctionExpressionImpl)psi).getReturnTypeString());
    assertTrue(psi.isShorthandArrowFunction());
    // Overload flags were not answered and read false, and there is no next overload or
    // implementation.
    assertFalse(psi.isOverloadDeclaration());
    assertFalse(psi.isOverloadImplementation());
    assertNull(psi.getNextOverloadOrImplementation());
  }

  @Test
  void typeScriptStubKeepsNoTypeGuardOrUnwrittenReturnTypeWhereJavaScriptKeepsTheText() throws IOException {
    Map<String, Object> answers = qualified("isText", false);
    // A type predicate as the return type: the TypeScript stub keeps no text for it but still
    // marks the return type as declared.
    answers.put("getReturnTypeElement", proxy(TypeScriptTypePredicate.class, Map.of("getText", "x is string")));
    TypeScriptFunctionExpressionStubImpl guard =
      readBack(new TypeScriptFunctionExpressionStubImpl(proxy(TypeScriptFunctionExpression.class, answers), null),
               in -> new TypeScriptFunctionExpressionStubImpl(in, null));
    assertNull(guard.getReturnTypeString());
    assertTrue(guard.isReturnTypeExplicitlyDeclared());

    // The same answers given to the plain JavaScript function stub keep the predicate's text.
    JSFunctionExpressionStubImpl<JSFunctionExpression> plain = readBack(
      new JSFunctionExpressionStubImpl<>(proxy(JSFunctionExpression.class, answers), null, JSStubElementTypes.FUNCTION_EXPRESSION),
      in -> new JSFunctionExpressionStubImpl<>(in, null));
    assertEquals("x is string", plain.getReturnTypeString());

    TypeScriptFunctionExpressionStubImpl unwritten =
      readBack(new TypeScriptFunctionExpressionStubImpl(proxy(TypeScriptFunctionExpression.class, qualified("f", false)), null),
               in -> new TypeScriptFunctionExpressionStubImpl(in, null));
    // With no return type element there is no string and the return type is not declared.
    assertNull(unwritten.getReturnTypeString());
    assertFalse(unwritten.isReturnTypeExplicitlyDeclared());
  }

  @Test
  void typeScriptFunctionPropertyStubKeepsNameNamespaceAndAccessorForThePsi() throws IOException {
    Map<String, Object> answers = qualified("size", true);
    // isGetProperty is answered true and isSetProperty is left unanswered, so it reads false.
    answers.put("isGetProperty", true);
    answers.put("getReturnTypeElement", proxy(PsiElement.class, Map.of("getText", "number")));
    TypeScriptFunctionPropertyStubImpl read =
      readBack(new TypeScriptFunctionPropertyStubImpl(proxy(TypeScriptFunctionProperty.class, answers), null),
               in -> new TypeScriptFunctionPropertyStubImpl(in, null));
    assertTrue(read.isGetProperty());
    assertFalse(read.isSetProperty());
    assertEquals("number", read.getReturnTypeString());

    TypeScriptFunctionProperty psi = read.createPsi();
    assertInstanceOf(TypeScriptFunctionPropertyImpl.class, psi);
    assertSame(read, ((TypeScriptFunctionPropertyImpl)psi).getStub());
    assertEquals("size", psi.getName());
    // The explicit namespace given by qualified("size", true) survives into the PSI.
    assertTrue(psi.isNamespaceExplicitlyDeclared());
    assertTrue(psi.isGetProperty());
    assertFalse(psi.isOverloadDeclaration());
    assertNull(psi.getNextOverloadOrImplementation());

    TypeScriptFunctionPropertyStubImpl local =
      readBack(new TypeScriptFunctionPropertyStubImpl(proxy(TypeScriptFunctionProperty.class, qualified("size", false)), null),
               in -> new TypeScriptFunctionPropertyStubImpl(in, null));
    // The same name without an explicit namespace and without a return type element gives neither.
    assertFalse(local.createPsi().isNamespaceExplicitlyDeclared());
    assertNull(local.getReturnTypeString());
  }

  /**
   * A reader of its own lets constructors that throw IOException be passed as lambdas, which
   * java.util.function.Function does not allow.
   */
  private interface Reader<S> {
    S read(StubInputStream in) throws IOException;
  }

  /**
   * Serializes stub through JSStubBase, so a stub of another class fails with ClassCastException,
   * then lets reader rebuild a new stub from the bytes.
   */
  private static <S extends StubElement<?>> S readBack(S stub, Reader<S> reader) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ((JSStubBase<?>)stub).serialize(new StubOutputStream(bytes));
    return reader.read(new StubInputStream(new ByteArrayInputStream(bytes.toByteArray())));
  }

  /**
   * Returns a mutable map of the base answers so callers can add more before building a proxy.
   */
  private static Map<String, Object> qualified(String name, boolean explicitNamespace) {
    Map<String, Object> answers = new HashMap<>();
    answers.put("getName", name);
    answers.put("isNamespaceExplicitlyDeclared", explicitNamespace);
    answers.put("getAccessType", JSAttributeList.AccessType.PUBLIC);
    answers.put("getJSContext", JSContext.STATIC);
    answers.put("isClassOrInterface", JSElementBase.ClassOrInterface.NONE);
    return answers;
  }

  /** An element answering the given methods by name (a function answers from the arguments); false, or null, for the rest. */
  @SuppressWarnings("unchecked")
  private static <T> T proxy(Class<T> anInterface, Map<String, Object> answers) {
    // A Function answer is applied to the call's arguments; any other answer is returned as it is.
    return (T)Proxy.newProxyInstance(anInterface.getClassLoader(), new Class<?>[]{anInterface}, (proxy, method, args) -> {
      Object answer = answers.get(method.getName());
      if (answer instanceof Function) answer = ((Function<Object[], Object>)answer).apply(args);
      // A missing answer to a boolean method becomes false, since a proxy returning null for a
      // primitive boolean throws NullPointerException; other missing answers stay null.
      return answer != null || method.getReturnType() != boolean.class ? answer : false;
    });
  }

  /**
   * Builds a type alias from the same base answers as qualified, but answers are constants only
   * and no Function answers are applied.
   */
  private static TypeScriptTypeAlias alias(String name, boolean explicitNamespace) {
    Map<String, Object> answers = new HashMap<>();
    answers.put("getName", name);
    answers.put("isNamespaceExplicitlyDeclared", explicitNamespace);
    answers.put("getAccessType", JSAttributeList.AccessType.PUBLIC);
    answers.put("getJSContext", JSContext.STATIC);
    answers.put("isClassOrInterface", JSElementBase.ClassOrInterface.NONE);
    return (TypeScriptTypeAlias)Proxy.newProxyInstance(TypeScriptTypeAlias.class.getClassLoader(), new Class<?>[]{TypeScriptTypeAlias.class},
      (proxy, method, args) -> {
        Object answer = answers.get(method.getName());
        // Same rule as in proxy: a missing boolean answer is false and any other missing answer is
        // null.
        return answer != null || method.getReturnType() != boolean.class ? answer : false;
      });
  }
}
