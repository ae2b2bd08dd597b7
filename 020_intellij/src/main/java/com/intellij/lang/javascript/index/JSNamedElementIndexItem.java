/*
 * Describes one named JavaScript symbol stored in the index: how it is serialized, its access,
 * deprecation and browser-specific flags, the namespace and entry it belongs to, and type and
 * parameter details.
 */
package com.intellij.lang.javascript.index;

import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;

import java.io.IOException;

public interface JSNamedElementIndexItem extends JSNamedElementIndexItemBase {
  /**
   * Boolean traits of a symbol, each tested through hasProperty.
   */
  enum Property {
    GetFunction,
    SetFunction,
    Constructor,
    Dynamic,
    Override,
    Static,
    Interface,
    Constant,
    ReferencesArguments,
    MinorImportance,
    Instance
  }

  enum AttributeName {
    Id, Class, Name
  }

  /**
   * write and enumerateNames both work against a SerializationContext, the serializing side of the
   * name handling done by DeserializationContext.
   */
  void write(SerializationContext serializationContext) throws IOException;

  void enumerateNames(SerializationContext serializationContext);

  boolean isDeprecated();

  JSAttributeList.AccessType getAccessType();

  boolean isGeckoSpecificSymbol();

  boolean isIESpecificSymbol();

  boolean isOperaSpecificSymbol();

  boolean hasProperty(Property property);

  JSNamespace getNamespace();

  JSIndexEntry getEntry();

  String getTypeString();

  boolean isTypeGuessed();

  /**
   * Position of this symbol among its function's parameters.
   */
  int getParameterIndex();

  boolean isParentFunction(JSNamedElementIndexItem impl);

  String getInitializerText();

  boolean isOptionalParameter();

  boolean isRestParameter();

  JSNamedElementIndexItem.AttributeName getAttributeName();
}
