/*
 * Describes an object-like TS type: its symbols, members, call signatures and index information.
 */
package com.intellij.javascript.types

interface TSObjectType : TSType {
  val symbolEscapedName: String?

  override val symbol: TSSymbol?

  val aliasSymbol: TSSymbol?

  val properties: List<TSSymbol>

  val callSignatures: List<TSSignature>

  val indexInfos: List<TSIndexInfo>
}
