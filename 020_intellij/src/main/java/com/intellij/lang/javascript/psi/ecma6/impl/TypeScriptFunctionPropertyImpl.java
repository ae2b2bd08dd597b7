package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.stubs.ES6FunctionPropertyStub;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionProperty;
import com.intellij.lang.javascript.psi.stubs.impl.JSNamedObjectStubBase;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PSI for a method written in shorthand form in a TypeScript object literal, built over a tree node or over its stub. Its name is the
 * property name; what the stub keeps (name, namespace) is read from it without loading the tree.
 */
public class TypeScriptFunctionPropertyImpl extends TypeScriptFunctionBaseImpl<ES6FunctionPropertyStub<TypeScriptFunctionProperty>, TypeScriptFunctionProperty>
  implements TypeScriptFunctionProperty {
  public TypeScriptFunctionPropertyImpl(@NotNull ASTNode node) {
    super(node);
  }

  public TypeScriptFunctionPropertyImpl(@NotNull ES6FunctionPropertyStub<TypeScriptFunctionProperty> stub) {
    super(stub, JSStubElementTypes.TYPESCRIPT_FUNCTION_PROPERTY);
  }

  /** The property name: an identifier, string or number literal, or keyword written before the parameters. */
  @Override
  public @Nullable ASTNode findNameIdentifier() {
    return getNode().findChildByType(JSKeywordSets.PROPERTY_NAMES);
  }

  /** A method has no value of its own, so none that refers to a name. */
  @Override
  public @Nullable String getInitializerReference() {
    return null;
  }

  @Override
  public @Nullable String getName() {
    ES6FunctionPropertyStub<TypeScriptFunctionProperty> stub = getGreenStub();
    if (stub instanceof JSNamedObjectStubBase) return ((JSNamedObjectStubBase<?>)stub).getName();
    ASTNode name = findNameIdentifier();
    return name != null ? name.getText() : null;
  }

  @Override
  public @Nullable JSQualifiedName getNamespace() {
    ES6FunctionPropertyStub<TypeScriptFunctionProperty> stub = getGreenStub();
    return stub != null ? stub.getNamespace() : super.getNamespace();
  }

  @Override
  public boolean isNamespaceExplicitlyDeclared() {
    ES6FunctionPropertyStub<TypeScriptFunctionProperty> stub = getGreenStub();
    return stub != null ? stub.isNamespaceExplicitlyDeclared() : super.isNamespaceExplicitlyDeclared();
  }
}
