/*
 * Builds the formatting model for JavaScript PSI elements. createModel finds the element's dialect
 * and any alignment stored on its node, asks a block context for the root block, and wraps that
 * block in a document-based or PSI-based model. Only then does it give the context an XML
 * formatting policy, because the policy is built from the model's document model. JSX elements get
 * an HTML policy with JSX-specific wrapping and indentation; other dialects get an XML policy.
 * Subclasses can supply their own block context through createBlockFactory.
 */
package com.intellij.lang.javascript.formatter;

import com.intellij.formatting.Alignment;
import com.intellij.formatting.Block;
import com.intellij.formatting.FormatTextRanges;
import com.intellij.formatting.FormattingDocumentModel;
import com.intellij.formatting.FormattingMode;
import com.intellij.formatting.FormattingModel;
import com.intellij.formatting.FormattingModelBuilderEx;
import com.intellij.formatting.FormattingModelProvider;
import com.intellij.formatting.WrapType;
import com.intellij.lang.Language;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSLanguageUtil;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunctionExitPoint;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.formatter.DocumentBasedFormattingModel;
import com.intellij.psi.formatter.FormattingDocumentModelImpl;
import com.intellij.psi.formatter.xml.HtmlPolicy;
import com.intellij.psi.formatter.xml.XmlFormattingPolicy;
import com.intellij.psi.formatter.xml.XmlPolicy;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlText;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JavascriptFormattingModelBuilder implements FormattingModelBuilderEx {
  /**
   * Callers can attach an Alignment to an AST node under this key. createModel reads it, so the
   * root block reuses that alignment; when nothing is stored, the alignment is null.
   */
  public static final Key<Alignment> BLOCK_ALIGNMENT = Key.create("js.block.alignment");

  public static FormattingModel createJSFormattingModel(final PsiFile file, final CodeStyleSettings settings,
                                                        final Block rootBlock) {

    final Document document = FormattingDocumentModelImpl.getDocumentToBeUsedFor(file);
    // The document-based model is used only when four things hold: a document exists, it can serve
    // this file, the file is a JSFile, and the file has no context element. Any other file falls
    // back to the PSI-backed model.
    if (document != null && FormattingDocumentModelImpl.canUseDocumentModel(document, file) && file instanceof JSFile
        && file.getContext() == null) {
      return new DocumentBasedFormattingModel(rootBlock, file.getProject(), settings, file.getFileType(), file);
    }
    else {
      return FormattingModelProvider.createFormattingModelForPsiFile(file, rootBlock, settings);
    }
  }

  @NotNull
  public FormattingModel createModel(@NotNull final PsiElement element,
                                     @NotNull final CodeStyleSettings settings,
                                     @NotNull final FormattingMode mode) {
    final Language language = JSLanguageUtil.getLanguageDialect(element);
    final Alignment alignment = element.getNode().getUserData(BLOCK_ALIGNMENT);

    // This is an overridable hook, so subclasses decide which block context builds the whole block
    // tree.
    final JSBlockContext jsBlockContext = createBlockFactory(settings, language, mode);

    final Block rootBlock = jsBlockContext.createBlock(element.getNode(), null, alignment, null, null, null);

    final FormattingModel model = createJSFormattingModel(element.getContainingFile(), settings, rootBlock);

    // This step must follow model creation because the policy needs the model's document model.
    // The context receives the policy only after the root block already exists.
    final XmlFormattingPolicy policy = getPolicy(element, settings, model.getDocumentModel());

    jsBlockContext.setXmlFormattingPolicy(policy);

    return model;
  }

  @NotNull
  public FormattingModel createModel(final PsiElement element, final CodeStyleSettings settings) {
    // Callers that give no mode get REFORMAT.
    return createModel(element, settings, FormattingMode.REFORMAT);
  }

  @NotNull
  protected JSBlockContext createBlockFactory(CodeStyleSettings settings, Language language, FormattingMode formattingMode) {
    return new JSBlockContext(settings, language, null, formattingMode);
  }

  @NotNull
  private static XmlFormattingPolicy getPolicy(final PsiElement element,
                                               final CodeStyleSettings settings,
                                               final FormattingDocumentModel model) {
    if (DialectDetector.isJSX(element)) {
      return new HtmlPolicy(settings, model) {
        @Override
        public WrapType getWrappingTypeForTagBegin(XmlTag tag) {
          final PsiElement parent = tag.getParent();

          // A tag whose parent is a JSFunctionExitPoint gets no wrap, so the formatter never puts
          // a break before a tag that sits directly in an exit point.
          if (isRestrictedProduction(parent)) {
            return WrapType.NONE;
          }
          else if (!(parent instanceof XmlTag)) {
            // A tag outside any other tag, such as one sitting in an expression, wraps normally.
            return WrapType.NORMAL;
          }
          // Inside a tag, no break is added when the tag follows whitespace after text. For
          // example, in "<b>Hi <i>x</i></b>" the <i> tag stays after "Hi ".
          if (newlineProhibitedBefore(tag)) {
            return WrapType.NONE;
          }
          return super.getWrappingTypeForTagBegin(tag);
        }

        @Override
        public boolean indentChildrenOf(XmlTag parentTag) {
          // a tag with an empty name is a JSX fragment
          if (parentTag != null && parentTag.getName().isEmpty()) {
            return true;
          }
          return super.indentChildrenOf(parentTag);
        }

        // Returning false here, and in insertLineBreakBeforeTag below, stops this policy from
        // asking for a break before text or before any tag.
        public boolean allowWrapBeforeText() {
          return false;
        }

        public boolean insertLineBreakBeforeTag(XmlTag xmlTag) {
          return false;
        }

        protected boolean checkName(XmlTag xmlTag, String fileWhiteSpace) {
          return checkName(xmlTag, fileWhiteSpace, false);
        }

        @Override
        protected boolean isInlineTag(XmlTag xmlTag) {
          // A capitalized name such as MyButton counts as inline, as do the tags the HTML policy
          // already treats as inline.
          return StringUtil.isCapitalized(xmlTag.getName()) || super.isInlineTag(xmlTag);
        }
      };
    }
    // For dialects other than JSX, the only change to XML rules is that tags with no parent tag
    // wrap normally.
    return new XmlPolicy(settings, model) {
      @Override
      public WrapType getWrappingTypeForTagBegin(XmlTag tag) {
        if (!(tag.getParent() instanceof XmlTag)) {
          return WrapType.NORMAL;
        }
        return super.getWrappingTypeForTagBegin(tag);
      }
    };
  }

  @Nullable
  public CommonCodeStyleSettings.IndentOptions getIndentOptionsToUse(@NotNull final PsiFile file,
                                                                     @NotNull final FormatTextRanges ranges,
                                                                     @NotNull CodeStyleSettings settings) {
    // Returning null means this builder offers no indent options of its own for the given ranges.
    return null;
  }

  private static boolean newlineProhibitedBefore(PsiElement tag) {
    final PsiElement prevSibling = tag.getPrevSibling();
    // This is true only for the sequence text, whitespace, tag among siblings. Whitespace after
    // another tag, or a tag with no whitespace before it, returns false.
    return prevSibling instanceof PsiWhiteSpace && prevSibling.getPrevSibling() instanceof XmlText;
  }

  private static boolean isRestrictedProduction(@Nullable final PsiElement parent) {
    return parent instanceof JSFunctionExitPoint;
  }
}
