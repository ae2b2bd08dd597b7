/*
 * Customizes the JavaScript formatter's sub-block building for TypeScript. It overrides the indent
 * chosen for a handful of parent/child element pairs and defers every other pair to the superclass
 * rules. It also builds XML tag blocks that keep embedded script chunks out of the tag block's own
 * formatter.
 */
package com.intellij.lang.typescript.formatter.blocks;

import com.intellij.formatting.Alignment;
import com.intellij.formatting.Indent;
import com.intellij.formatting.Wrap;
import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.formatter.blocks.JSBlock;
import com.intellij.lang.javascript.formatter.blocks.SubBlockVisitor;
import com.intellij.lang.javascript.formatter.blocks.alignment.ASTNodeBasedAlignmentFactory;
import com.intellij.lang.javascript.types.TypeScriptClassElementType;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.psi.PsiElement;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.formatter.xml.XmlFormattingPolicy;
import com.intellij.psi.formatter.xml.XmlTagBlock;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptSubBlockVisitor extends SubBlockVisitor {

  public TypeScriptSubBlockVisitor(@Nullable JSBlock result,
                                   @NotNull CodeStyleSettings settings,
                                   @Nullable ASTNodeBasedAlignmentFactory factory) {
    // The language handed to the shared visitor is always the TypeScript dialect, whatever the
    // caller's context.
    super(result, settings, JavaScriptSupportLoader.TYPESCRIPT, factory);
  }

  @Override
  @Nullable
  protected Indent getIndent(final ASTNode parent,
                             final ASTNode child,
                             @Nullable Indent sharedSmartIndent) {
    IElementType parentType = parent.getElementType();
    IElementType childType = child.getElementType();

    ASTNode parentParent = parent.getTreeParent();
    // A root parent has no tree parent, so nn stays null and the first branch is skipped, since
    // instanceof on null is false.
    IElementType nn = parentParent != null ? parentParent.getElementType() : null;
    if(nn instanceof TypeScriptClassElementType &&
       JSElementTypes.FUNCTION_DECLARATIONS.contains(parentType) &&
       JSElementTypes.REFERENCE_EXPRESSION == childType) {
      // the reference child of a function declaration inside a class is not indented
      return Indent.getNoneIndent();
    } else if(parentType == TypeScriptElementTypes.PROPERTY_SIGNATURE && childType == JSTokenTypes.IDENTIFIER) {
      // A property signature's identifier and an index signature's opening bracket start their
      // member, so they take no extra indent relative to it.
      return Indent.getNoneIndent();
    } else if(parentType == TypeScriptElementTypes.INDEX_SIGNATURE && childType == JSTokenTypes.LBRACKET) {
      return Indent.getNoneIndent();
    } else if (parentType instanceof TypeScriptClassElementType && childType == TypeScriptElementTypes.INDEX_SIGNATURE) {
      // An index signature placed directly in a class body is indented like any other class
      // member.
      return Indent.getNormalIndent();
    } else {
      // Every pair not matched above keeps the shared JavaScript indent rules.
      return super.getIndent(parent, child, sharedSmartIndent);
    }
  }

  @Override
  @NotNull
  protected XmlTagBlock createXmlTagBlock(ASTNode node, Wrap wrap, Alignment alignment, Indent childIndent, XmlFormattingPolicy policy) {
    XmlTagBlock tagBlock = new XmlTagBlock(node, wrap, alignment, policy, childIndent) {
      @Override
      protected boolean useMyFormatter(Language ownLanguage, Language childLanguage, PsiElement childPsi) {
        // The decision is made on the child's element type, not on the languages passed in.
        IElementType elementType = childPsi.getNode().getElementType();

        // Embedded script chunks, chameleon or not, report false so this tag block does not claim
        // them; all other children keep the default decision.
        if (elementType == JSTokenTypes.XML_JS_SCRIPT || elementType == JSTokenTypes.NON_CHAMELEON_XML_JS_SCRIPT) {
          return false;
        }

        return super.useMyFormatter(ownLanguage, childLanguage, childPsi);
      }
    };

    return tagBlock;
  }

}
