/*
 * Lists the property keys a symbol object may carry, as TscObjectProperty values that key symbol
 * data.
 */
package com.intellij.lang.typescript.tsc.gen

enum class SymbolObjectProperty : TscObjectProperty {
  assignmentDeclarationMembers,
  constEnumOnlyModule,
  declarations,
  escapedName,
  exportSymbol,
  exports,
  flags,
  globalExports,
  id,
  isAssigned,
  isReferenced,
  isReplaceableByMethod,
  links,
  members,
  mergeId,
  parent,
  valueDeclaration,
  type,
}
