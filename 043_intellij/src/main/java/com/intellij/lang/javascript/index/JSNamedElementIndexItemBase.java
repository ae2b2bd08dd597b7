package com.intellij.lang.javascript.index;

/** A symbol recorded by the file index. */
public interface JSNamedElementIndexItemBase {
  /** What kind of declaration the symbol comes from. */
  enum NamedItemType {
    Variable, MemberVariable, Parameter, ImplicitVariable,
    Function, MemberFunction, FunctionExpression, FunctionProperty, ImplicitFunction,
    Clazz, Namespace, ImplicitNamespace, Property, Definition, AttributeValue
  }
}
