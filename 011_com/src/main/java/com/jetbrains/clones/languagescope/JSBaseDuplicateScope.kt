/*
 * Configures duplicate detection over JavaScript and ActionScript light syntax trees by overriding
 * the hooks of CommonDuplicateScope. These hooks choose the noise tokens to skip, which tokens are
 * anonymized according to the index configuration, where runs of children are compared, how nodes
 * are weighted and how they are hashed. Implements lists hash the same whatever the order of their
 * types. Once a clone is found, processDuplicate drops duplicates from files a subclass rejects.
 * It then widens any fragment that starts in the first non-empty child of an ActionScript class so
 * the fragment covers the whole class.
 */
package com.jetbrains.clones.languagescope

import com.intellij.lang.LighterAST
import com.intellij.lang.LighterASTNode
import com.intellij.lang.LighterASTTokenNode
import com.intellij.lang.actionscript.ActionScriptElementTypes
import com.intellij.lang.javascript.JSElementTypes
import com.intellij.lang.javascript.JSTokenTypes
import com.intellij.lang.javascript.types.JSFileElementType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.psi.impl.source.tree.LightTreeUtil
import com.intellij.psi.tree.TokenSet
import com.intellij.psi.util.PsiTreeUtil
import com.jetbrains.clones.core.LighterAstNodeHashCache
import com.jetbrains.clones.core.NodeHash
import com.jetbrains.clones.core.nodeListHash
import com.jetbrains.clones.languagescope.common.CommonDuplicateScope
import com.jetbrains.clones.structures.TextClone
import com.jetbrains.clones.structures.TextFragment

open class JSBaseDuplicateScope(language: String) : CommonDuplicateScope() {
  val languageName: String = language

  /**
   * Built once, on first access, from createNoiseTokens.
   */
  private val noiseTokens: TokenSet by lazy { createNoiseTokens() }

  override fun isNoise(ast: LighterAST, node: LighterASTNode) = node.tokenType in noiseTokens

  /**
   * Class names are always anonymized, while exported variables and other kinds never are; fields
   * follow the function setting, not the identifier one.
   */
  override fun isAnonymized(ast: LighterAST, node: LighterASTTokenNode) = when (getElementType(ast, node)) {
    ElementType.Identifier  -> indexConfiguration.anonymizeIdentifiers
    ElementType.Literal -> indexConfiguration.anonymizeLiterals
    ElementType.Field -> indexConfiguration.anonymizeFunctions
    ElementType.Function -> indexConfiguration.anonymizeFunctions
    ElementType.Classname -> true
    ElementType.GlobalVariable -> false
    else -> false
  }

  /**
   * Runs of consecutive children are only compared inside block statements and at file top level.
   */
  override fun shouldAnalyzeChildSubsequences(ast: LighterAST, parent: LighterASTNode) =
          parent.tokenType == JSElementTypes.BLOCK_STATEMENT || parent.tokenType is JSFileElementType

  override fun isIgnoredAsDuplicate(ast: LighterAST, node: LighterASTNode) = node.tokenType == JSElementTypes.BLOCK_STATEMENT

  /**
   * A node directly inside a block or the file weighs 2 even if it is an expression. Other
   * expressions weigh 1 and everything else weighs 0.
   */
  override fun weightOf(ast: LighterAST, node: LighterASTNode): Int = when {
    ast.getParent(node)?.tokenType == JSElementTypes.BLOCK_STATEMENT -> 2
    ast.getParent(node)?.tokenType is JSFileElementType  -> 2
    node.tokenType in JSElementTypes.EXPRESSIONS -> 1
    else -> 0
  }

  /**
   * Every node type except implements lists falls back to the base hash.
   */
  override fun hashOf(cache: LighterAstNodeHashCache, ast: LighterAST, node: LighterASTNode, children: List<NodeHash>): Long {
    return when (node.tokenType) {
      JSElementTypes.IMPLEMENTS_LIST -> {
        // The order of implemented types does not matter, so children are hashed sorted
        nodeListHash(children.sortedBy { it.hash })
      }
      else -> super.hashOf(cache, ast, node, children)
    }
  }

  /**
   * The first matching check wins. For example, an identifier under a reference expression whose
   * parent is a call expression is the callee and yields Function. The same reference elsewhere
   * yields Field.
   */
  private fun getElementType(ast: LighterAST, node: LighterASTNode) : ElementType {
    // A node with no parent is classified as Other.
    val parent = ast.getParent(node) ?: return ElementType.Other
    val grandparent = ast.getParent(parent)
    return when (node.tokenType) {
      JSTokenTypes.IDENTIFIER -> when {
        parent.tokenType in JSElementTypes.FUNCTION_DECLARATIONS -> ElementType.Function
        grandparent?.tokenType == JSElementTypes.CALL_EXPRESSION -> ElementType.Function
        parent.tokenType == ActionScriptElementTypes.ACTIONSCRIPT_CLASS -> ElementType.Classname
        // The export keyword is looked for in the attribute list of the variable's parent.
        parent.tokenType == JSElementTypes.VARIABLE && hasExportAttribute(ast, grandparent) -> ElementType.GlobalVariable
        parent.tokenType == JSElementTypes.REFERENCE_EXPRESSION -> ElementType.Field
        // Remaining identifiers starting lowercase, such as "count", are Identifier; "Point" or a
        // non-token node is Type.
        node is LighterASTTokenNode  && node.text.first().isLowerCase()  -> ElementType.Identifier
        else -> ElementType.Type
      }
      else -> when (parent.tokenType) {
        // Non-identifier tokens count as Literal only when they sit directly in a literal
        // expression.
        JSElementTypes.LITERAL_EXPRESSION -> ElementType.Literal
        else -> ElementType.Other
      }
    }
  }

  /**
   * Lets subclasses drop duplicates by file; the main fragment is never filtered.
   */
  protected open fun isDuplicateFileAcceptable(file: VirtualFile): Boolean = true


  override fun processDuplicate(project: Project, textClone: TextClone): TextClone? {
    val main = textClone.main
    val filtered = TextClone(
      main = main,
      duplicates = textClone.duplicates.filter { duplicate -> isDuplicateFileAcceptable(duplicate.file) }
    )

    // With no surviving duplicate, the whole clone is discarded.
    if (filtered.duplicates.isEmpty()) return null

    val aligned = alignBraces(project, filtered.main)
    // If the main fragment stays the same, the duplicates are not aligned either.
    if (filtered.main == aligned) {
      // No change.
      return filtered
    }

    // Each duplicate is aligned independently and stays unchanged unless it, too, starts in its
    // class's first child.
    return TextClone(
      main = aligned,
      duplicates = filtered.duplicates.map { duplicate ->  alignBraces(project, duplicate) }
    )
  }

  // Widens a fragment starting in the first non-empty child of an ActionScript class to the whole class
  private fun alignBraces(project: Project, fragment: TextFragment): TextFragment {
    // Any failed lookup returns the fragment unchanged.
    val file = PsiManager.getInstance(project).findFile(fragment.file) ?: return fragment
    val firstDuplicateElement = file.findElementAt(fragment.range.startOffset) ?: return fragment
    val classElement = PsiTreeUtil.findFirstParent(firstDuplicateElement) {
      it?.node?.elementType == ActionScriptElementTypes.ACTIONSCRIPT_CLASS
    } ?: return fragment
    // Walks siblings from the class's first child and takes the first with non-empty text,
    // skipping zero-length elements.
    val firstClassChildren = generateSequence(classElement.firstChild) { it.nextSibling }
    val firstClassElement = firstClassChildren.firstOrNull { !it.textRange.isEmpty } ?: return fragment
    // A fragment starting inside that first child becomes the full class range. A start in any
    // later child keeps the original fragment.
    return when (firstClassElement.textRange.contains(firstDuplicateElement.textRange)) {
      true -> TextFragment(fragment.file, classElement.textRange)
      else -> fragment
    }
  }

  /**
   * True when the node has an attribute list child that holds an export keyword.
   */
  private fun hasExportAttribute(ast: LighterAST, node: LighterASTNode?): Boolean {
    val attributeList = LightTreeUtil.firstChildOfType(ast, node, JSElementTypes.ATTRIBUTE_LIST)
    val exportKeyword = LightTreeUtil.firstChildOfType(ast, attributeList, JSTokenTypes.EXPORT_KEYWORD)
    return exportKeyword != null
  }
}
