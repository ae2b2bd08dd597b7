/*
 * Checks JSXPropTypesUtil helpers that link React prop types with JavaScript types. They recognise
 * component base-class names, turn a type into a PropTypes expression, tell whether an implicit
 * element sits under a parent namespace, and read a PropTypes.shape into a record type. One test
 * also writes an implicit element through serialize and reads it back with deserialize, checking
 * that the optional flag survives.
 */
package com.intellij.lang.javascript.frameworks.react;

import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.types.JSArrayTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.lang.javascript.psi.stubs.impl.JSImplicitElementImpl;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.util.PsiTreeUtil;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class NodeJSXPropTypesUtilTest {
  /**
   * Builds an implicit element named by a dotted qualified name, with null given as the builder's
   * second argument.
   */
  private static JSImplicitElementImpl element(String qName) {
    return new JSImplicitElementImpl.Builder(JSQualifiedNameImpl.fromQualifiedName(qName), null).toImplicitElement();
  }

  @Test
  void reactClassNameIsTheLastSegment() {
    // Only the part after the last dot is compared, so React.Component matches while React.Element
    // does not.
    assertTrue(JSXPropTypesUtil.isPossibleReactClassName("React.Component"));
    assertTrue(JSXPropTypesUtil.isPossibleReactClassName("PureComponent"));
    assertFalse(JSXPropTypesUtil.isPossibleReactClassName("React.Element"));
    // a trailing dot checks the whole text
    assertFalse(JSXPropTypesUtil.isPossibleReactClassName("Component."));
  }

  @Test
  void typesBecomePropTypeExpressions() {
    JSImplicitElementImpl context = element("a");
    JSStringType string = new JSStringType(true, JSTypeSource.EMPTY, JSTypeContext.INSTANCE);
    JSNumberType number = new JSNumberType(true, JSTypeSource.EMPTY, JSTypeContext.INSTANCE);
    // The first argument is the prefix written before each member, so PropTypes with a string type
    // gives PropTypes.string.
    assertEquals("PropTypes.string", JSXPropTypesUtil.toPropType("PropTypes", string, context));
    // An array type recurses into its element type: an array of number becomes arrayOf wrapping
    // PropTypes.number, and both parts carry the given prefix.
    assertEquals("PropTypes.arrayOf(PropTypes.number)",
                 JSXPropTypesUtil.toPropType("PropTypes", new JSArrayTypeImpl(number, JSTypeSource.EMPTY), context));
    // A null type falls back to PropTypes.any.
    assertEquals("PropTypes.any", JSXPropTypesUtil.toPropType("PropTypes", null, context));
  }

  @Test
  void namespaceMemberNeedsAParent() {
    // Foo.propTypes.size has Foo before propTypes. propTypes.size starts with the name and so has
    // no parent. Foo.props.size holds props instead of propTypes.
    assertTrue(JSXPropTypesUtil.isNamespaceMember(element("Foo.propTypes.size"), "propTypes"));
    assertFalse(JSXPropTypesUtil.isNamespaceMember(element("propTypes.size"), "propTypes"));
    assertFalse(JSXPropTypesUtil.isNamespaceMember(element("Foo.props.size"), "propTypes"));
  }

  @Test
  void optionalFlagSurvivesTheIndex() throws IOException {
    // Built with type string number and the optional flag, written to bytes and read back below.
    JSImplicitElementImpl optional = new JSImplicitElementImpl.Builder(JSQualifiedNameImpl.fromQualifiedName("Foo.props.size"), null)
      .setTypeString("number").setOptional(true).toImplicitElement();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    optional.serialize(new DataOutputStream(bytes));
    JSImplicitElementImpl read = JSImplicitElementImpl.deserialize(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())))
      .toImplicitElement();
    assertTrue(read.isOptional());
    assertEquals("number", read.getTypeString());
    // An otherwise identical element without the flag must not be equal, so the flag takes part in
    // equality as well as in the stored form.
    assertNotEquals(optional, new JSImplicitElementImpl.Builder(JSQualifiedNameImpl.fromQualifiedName("Foo.props.size"), null)
      .setTypeString("number").toImplicitElement());
  }

  @Test
  void aShapeMemberIsOptionalUnlessRequired() {
    // Parsed as ECMAScript 6 in the default project. The first JSProperty in document order is
    // size, the outer property whose value is the shape call.
    PsiFile file = PsiFileFactory.getInstance(ProjectManager.getInstance().getDefaultProject()).createFileFromText(
      "a.js", JavaScriptSupportLoader.ECMA_SCRIPT_6, "x = {size: PropTypes.shape({w: PropTypes.number.isRequired, h: PropTypes.number})};");
    JSProperty size = PsiTreeUtil.findChildOfType(file, JSProperty.class);
    JSType number = JSNamedTypeFactory.createType("number", JSTypeSource.EMPTY, JSContext.INSTANCE);
    // w carries isRequired, so its signature is built with false in the third argument, while h is
    // not required and gets true. The fourth argument is false for both. Expected and actual are
    // compared as serialised type strings.
    JSRecordTypeImpl expected = new JSRecordTypeImpl(JSTypeSource.EMPTY, List.of(new JSRecordTypeImpl.PropertySignatureImpl("w", number, false, false),
                                                                                 new JSRecordTypeImpl.PropertySignatureImpl("h", number, true, false)));
    assertEquals(JSTypeUtils.serializeType(expected),
                 JSXPropTypesUtil.createImplicitReactPropsElement(size, JSQualifiedNameImpl.fromQualifiedName("Foo.props.size")).getTypeString());
  }
}
