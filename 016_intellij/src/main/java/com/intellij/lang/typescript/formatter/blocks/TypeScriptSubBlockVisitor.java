/*
 * Adjusts formatter indentation for TypeScript, running the shared JavaScript sub-block logic with
 * the TypeScript dialect. getIndent returns no indent in two TypeScript-specific child positions
 * and otherwise defers to the JavaScript rules, passing the shared smart indent through.
 */
package com.intellij.lang.typescript.formatter.blocks;

import com.intellij.formatting.Indent;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.formatter.blocks.JSBlock;
import com.intellij.lang.javascript.formatter.blocks.SubBlockVisitor;
import com.intellij.lang.javascript.formatter.blocks.alignment.ASTNodeBasedAlignmentFactory;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptSubBlockVisitor extends SubBlockVisitor {
  public TypeScriptSubBlockVisitor(@Nullable JSBlock block,
                                   @NotNull CodeStyleSettings settings,
                                   @Nullable ASTNodeBasedAlignmentFactory alignmentFactory) {
    super(block, settings, JavaScriptSupportLoader.TYPESCRIPT, alignmentFactory);
  }

  @Nullable
  @Override
  protected Indent getIndent(ASTNode node, ASTNode child, @Nullable Indent sharedSmartIndent) {
    final IElementType nodeElementType = node.getElementType();
    final IElementType childElementType = child.getElementType();
    final ASTNode parentNode = node.getTreeParent();
    // The root node has no parent, so its type is null and the first case cannot match.
    final IElementType parentNodeElementType = parentNode != null ? parentNode.getElementType() : null;
    // A reference expression child of a function declaration directly inside a TypeScript class,
    // such as a method's name, gets no indent.
    if (parentNodeElementType == JSStubElementTypes.TYPESCRIPT_CLASS &&
        JSElementTypes.FUNCTION_DECLARATIONS.contains(nodeElementType) && JSElementTypes.REFERENCE_EXPRESSION == childElementType) {
      return Indent.getNoneIndent();
    }
    // The identifier naming a property signature is not indented relative to the signature.
    if (nodeElementType == TypeScriptElementTypes.PROPERTY_SIGNATURE && childElementType == JSTokenTypes.IDENTIFIER) {
      return Indent.getNoneIndent();
    }
    return super.getIndent(node, child, sharedSmartIndent);
  }
}
