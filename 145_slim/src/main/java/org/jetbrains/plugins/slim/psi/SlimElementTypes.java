/*
 * Declares the node types the Slim parser builds into its tree, each an IElementType tied to the
 * Slim language whose debug name matches its field. The interface holds only constants, so each
 * type exists once and the parser and PSI compare types by identity.
 */
package org.jetbrains.plugins.slim.psi;

import com.intellij.psi.tree.IElementType;
import org.jetbrains.plugins.slim.SlimLanguage;

/**
 * Node types the Slim parser builds.
 */
public interface SlimElementTypes {
  /**
   * All ten types, including the two with XML in their names, belong to the Slim language, not to
   * the platform's XML language.
   */
  IElementType SLIM_DOCUMENT = new IElementType("SLIM_DOCUMENT", SlimLanguage.INSTANCE);
  IElementType SLIM_TAG = new IElementType("SLIM_TAG", SlimLanguage.INSTANCE);
  IElementType SLIM_DOCTYPE = new IElementType("SLIM_DOCTYPE", SlimLanguage.INSTANCE);
  IElementType SLIM_FILTER = new IElementType("SLIM_FILTER", SlimLanguage.INSTANCE);
  IElementType SLIM_ARGUMENT = new IElementType("SLIM_ARGUMENT", SlimLanguage.INSTANCE);
  IElementType SLIM_ATTR_NAME = new IElementType("SLIM_ATTR_NAME", SlimLanguage.INSTANCE);
  IElementType SLIM_ARGUMENT_VALUE = new IElementType("SLIM_ARGUMENT_VALUE", SlimLanguage.INSTANCE);
  IElementType SLIM_CLASS_OR_ID = new IElementType("SLIM_CLASS_OR_ID", SlimLanguage.INSTANCE);
  IElementType XML_END_TAG_START = new IElementType("XML_END_TAG_START", SlimLanguage.INSTANCE);
  IElementType XML_TAG_END = new IElementType("XML_TAG_END", SlimLanguage.INSTANCE);
}
