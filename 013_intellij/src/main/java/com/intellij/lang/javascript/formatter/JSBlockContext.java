/*
 * Holds the code style settings, dialect, formatting mode and optional XML policy for one
 * formatting pass, and picks the concrete block class for each child node. createBlock first
 * checks special cases in a fixed order: E4X XML literals once a policy is set, template strings
 * with formattable injections, and template-language outer elements. Any other node goes to
 * createSubBlock, which chooses by the node's element type and its parent's type. Flow and
 * TypeScript-kind dialects get the Typed variants of the argument-list, argument and plain blocks.
 * Most created blocks are handed this context, so one set of settings serves the whole block tree.
 */
package com.intellij.lang.javascript.formatter;

import com.intellij.formatting.Alignment;
import com.intellij.formatting.Block;
import com.intellij.formatting.FormattingMode;
import com.intellij.formatting.Indent;
import com.intellij.formatting.Wrap;
import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.formatter.blocks.JSBlock;
import com.intellij.lang.javascript.formatter.blocks.JSBlockEx;
import com.intellij.lang.javascript.formatter.blocks.JSParameterBlock;
import com.intellij.lang.javascript.formatter.blocks.JSParameterListBlock;
import com.intellij.lang.javascript.formatter.blocks.SubBlockVisitor;
import com.intellij.lang.javascript.formatter.blocks.alignment.ASTNodeBasedAlignmentFactory;
import com.intellij.lang.javascript.inject.JSFormattableInjectionUtil;
import com.intellij.lang.javascript.psi.e4x.impl.JSXmlLiteralExpressionImpl;
import com.intellij.lang.typescript.formatter.blocks.TypedJSBlock;
import com.intellij.lang.typescript.formatter.blocks.TypedJSParameterBlock;
import com.intellij.lang.typescript.formatter.blocks.TypedJSParameterListBlock;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.formatter.xml.XmlFormattingPolicy;
import com.intellij.psi.templateLanguages.OuterLanguageElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.webcore.formatter.chainedMethods.CallChainDotBlock;
import com.intellij.xml.template.formatter.TemplateFormatUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A factory of block objects which provides compatibility between different JS dialects / embedded JS.
 */
public class JSBlockContext {
  /**
   * Common settings are resolved once, in the constructor, for the dialect given there.
   */
  private final CommonCodeStyleSettings myCommonSettings;
  private CodeStyleSettings myTopSettings;
  private Language myDialect;
  /**
   * Stays null until setXmlFormattingPolicy is called; while it is null, XML literal children skip
   * the XML tag block and fall through to the other branches of createBlock.
   */
  @Nullable
  private XmlFormattingPolicy myPolicy;
  private JSCodeStyleSettings myDialectSettings;
  @NotNull
  private final FormattingMode myFormattingMode;

  public JSBlockContext(@NotNull CodeStyleSettings topSettings, @NotNull Language dialect, @Nullable JSCodeStyleSettings explicitSettings, @NotNull FormattingMode formattingMode) {
    myTopSettings = topSettings;
    myFormattingMode = formattingMode;

    // Explicit settings win; otherwise the dialect picks which custom settings class is read from
    // the top-level settings.
    myDialectSettings = explicitSettings != null ? explicitSettings : topSettings.getCustomSettings(JSCodeStyleSettings.getSettingsClass(dialect));
    myCommonSettings = topSettings.getCommonSettings(dialect);
    myDialect = dialect;
  }

  /**
   * Must run before blocks are built for XML literals to become JSXmlTagBlock; passing null turns
   * that branch off again.
   */
  public void setXmlFormattingPolicy(XmlFormattingPolicy xmlFormattingPolicy) {
    myPolicy = xmlFormattingPolicy;
  }

  @NotNull
  public static JSBlockContext createDefault(@NotNull CodeStyleSettings settings) {
    // Uses the plain JavaScript dialect, reads the JS custom settings from the given settings, and
    // assumes a full reformat rather than another formatting mode.
    return new JSBlockContext(settings, JavascriptLanguage.INSTANCE, null, FormattingMode.REFORMAT);
  }

  @NotNull
  public FormattingMode getFormattingMode() {
    return myFormattingMode;
  }

  public CodeStyleSettings getTopSettings() {
    return myTopSettings;
  }

  public Language getDialect() {
    return myDialect;
  }

  public JSCodeStyleSettings getDialectSettings() {
    return myDialectSettings;
  }

  public CommonCodeStyleSettings getCommonSettings() {
    return myCommonSettings;
  }

  /**
   * Creates a block for the given child node.
   *
   * @param child - node to create Block
   * @return - sub block
   */
  @NotNull
  public Block createBlock(@NotNull ASTNode child, @Nullable Wrap wrap, @Nullable Alignment childAlignment, @Nullable Indent childIndent, @Nullable ASTNodeBasedAlignmentFactory alignmentFactory, @Nullable JSBlock parentBlock) {
    // The checks run in this order and the first match wins, so an XML literal never reaches the
    // injection or template-language checks.
    if (child instanceof JSXmlLiteralExpressionImpl && myPolicy != null) {
      return new SubBlockVisitor.JSXmlTagBlock(child, wrap, childAlignment, myPolicy, childIndent, parentBlock);
    }
    // All three conditions must hold. A null parentBlock, or a parent that does not process
    // injections, leaves the template string to the ordinary sub-block path.
    if ((child.getElementType() == JSStubElementTypes.STRING_TEMPLATE_EXPRESSION) &&
        (parentBlock != null && parentBlock.processInjections()) &&
        JSFormattableInjectionUtil.hostContainsFormattableInjection(child.getPsi())) {
      // template strings containing a formattable injection
      return new FormattableInjectedBlockInJS(child, childAlignment, childIndent, wrap, myTopSettings);
    }

    // buildTemplateLanguageBlock can yield null for an outer element, in which case that node is
    // also built as an ordinary JS sub-block.
    final Block templateLang = (child.getPsi() instanceof OuterLanguageElement)
                               ? TemplateFormatUtil.buildTemplateLanguageBlock((OuterLanguageElement)child.getPsi(), myTopSettings,
                                                                               childIndent)
                               : null;

    if (templateLang != null) {
      return templateLang;
    }

    return createSubBlock(child, childAlignment, childIndent, wrap, alignmentFactory);
  }

  @NotNull
  protected JSBlock createSubBlock(@NotNull ASTNode child, Alignment childAlignment, Indent childIndent, Wrap wrap, ASTNodeBasedAlignmentFactory sharedAlignmentFactory) {
    IElementType childType = child.getElementType();

    // A binary expression gets its own block only under the parents accepted by
    // indentBinaryAsBlock; elsewhere it becomes a plain dialect block.
    if (childType == JSElementTypes.BINARY_EXPRESSION && indentBinaryAsBlock(child)) {
      return new JSBinaryExpressionBlock(child, childAlignment, wrap, sharedAlignmentFactory, this);
    }

    // This branch is for the argument list node itself; its children are handled by the
    // parent-type check below.
    if (childType == JSElementTypes.ARGUMENT_LIST) {
      return createParameterListBLock(child, childAlignment, childIndent, wrap, sharedAlignmentFactory);
    }

    ASTNode childParent = child.getTreeParent();
    if (childParent != null) {
      IElementType childParentType = childParent.getElementType();

      // Every child of an argument list except parentheses and commas becomes a parameter block.
      // For f(a, b), a and b are parameter blocks, while "(" and "," fall through to plain blocks.
      // The closing ")" joins the parameter blocks only when isEnterAtNewArgument accepts this
      // mode and node.
      if (childParentType == JSElementTypes.ARGUMENT_LIST &&
          childType != JSTokenTypes.LPAR &&
          (childType != JSTokenTypes.RPAR || JSFormatterUtil.isEnterAtNewArgument(myFormattingMode, child)) &&
          childType != JSTokenTypes.COMMA) {
        return createParameterBlock(child, childAlignment, childIndent, wrap, sharedAlignmentFactory);
      }

      // Only the dot or elvis token directly under a reference expression is matched here, not the
      // qualifier or the name beside it.
      if (childParentType == JSElementTypes.REFERENCE_EXPRESSION &&
          (childType == JSTokenTypes.DOT || childType == JSTokenTypes.ELVIS)) {
        return new JSDotBlock(child, childAlignment, childIndent, wrap, sharedAlignmentFactory, this);
      }
    }

    return createJSSubBlock(child, childAlignment, childIndent, wrap, sharedAlignmentFactory);
  }

  /**
   * Accepts return statements, argument lists, assignments, function expressions, body variables,
   * and parenthesized expressions that are not themselves indented. For x = a + b, the parent is
   * an assignment, so the result is true. In a conditional, only a branch qualifies: in a + b ? c
   * : d the binary expression is the first child, so the result is false.
   */
  private static boolean indentBinaryAsBlock(@NotNull ASTNode child) {
    final ASTNode parent = child.getTreeParent();
    if (parent == null) return false;
    final IElementType parentElementType = parent.getElementType();
    return parentElementType == JSStubElementTypes.RETURN_STATEMENT ||
           parentElementType == JSElementTypes.ARGUMENT_LIST ||
           (parentElementType == JSElementTypes.PARENTHESIZED_EXPRESSION && !SubBlockVisitor.shouldIndentParenthesized(parent)) ||
           parentElementType == JSStubElementTypes.ASSIGNMENT_EXPRESSION ||
           JSElementTypes.FUNCTION_EXPRESSIONS.contains(parentElementType) ||
           JSElementTypes.BODY_VARIABLES.contains(parentElementType) ||
           ( parentElementType == JSElementTypes.CONDITIONAL_EXPRESSION && child != parent.getFirstChildNode());
  }

  @NotNull
  private JSBlock createParameterListBLock(@NotNull ASTNode child, Alignment childAlignment, Indent childIndent, Wrap wrap, @Nullable ASTNodeBasedAlignmentFactory sharedAlignmentFactory) {
    // The dialect check is repeated in each factory helper so that the typed and untyped variants
    // stay paired for list, parameter and plain blocks.
    if (isTypedJSDialect(myDialect)) {
      return new TypedJSParameterListBlock(child, childAlignment, childIndent, wrap, sharedAlignmentFactory, this);
    }

    return new JSParameterListBlock(child, childAlignment, childIndent, wrap, sharedAlignmentFactory, this);
  }

  @NotNull
  private JSBlock createParameterBlock(@NotNull ASTNode child, Alignment childAlignment, Indent childIndent, Wrap wrap, @Nullable ASTNodeBasedAlignmentFactory sharedAlignmentFactory) {
    if (isTypedJSDialect(myDialect)) {
      return new TypedJSParameterBlock(child, childAlignment, childIndent, wrap, sharedAlignmentFactory, this);
    }

    return new JSParameterBlock(child, childAlignment, childIndent, wrap, sharedAlignmentFactory, this);
  }

  @NotNull
  private JSBlock createJSSubBlock(@NotNull ASTNode child, Alignment childAlignment, Indent childIndent, Wrap wrap, @Nullable ASTNodeBasedAlignmentFactory sharedAlignmentFactory) {
    if (isTypedJSDialect(myDialect)) {
      return new TypedJSBlock(child, childAlignment, childIndent, wrap, sharedAlignmentFactory, this);
    }

    return new JSBlockEx(child, childAlignment, childIndent, wrap, sharedAlignmentFactory, this);
  }

  /**
   * Flow is matched by identity, while TypeScript uses isKindOf, so dialects derived from
   * TypeScript also count as typed.
   */
  private static boolean isTypedJSDialect(@NotNull Language dialect) {
    return dialect == JavaScriptSupportLoader.FLOW_JS ||
           dialect.isKindOf(JavaScriptSupportLoader.TYPESCRIPT);
  }

  /**
   * Adds no behaviour of its own beyond JSBlockEx. It differs only by implementing
   * CallChainDotBlock, and it is built for dot and elvis tokens even in typed dialects.
   */
  private static class JSDotBlock extends JSBlockEx implements CallChainDotBlock {

    public JSDotBlock(@NotNull ASTNode node,
                      @Nullable Alignment alignment, @Nullable Indent indent,
                      @Nullable Wrap wrap, @Nullable ASTNodeBasedAlignmentFactory sharedAlignmentFactory,
                      @NotNull JSBlockContext jsBlockContext) {
      super(node, alignment, indent, wrap, sharedAlignmentFactory, jsBlockContext);
    }
  }
}
