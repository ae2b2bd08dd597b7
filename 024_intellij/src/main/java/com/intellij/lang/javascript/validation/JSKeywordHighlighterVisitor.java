/*
 * Adds informational highlights for one PSI tree: contextual keywords that the parser keeps as
 * child tokens of specific nodes (each, from, as, get, set, accessor, assert, decorator) get the
 * dialect's keyword color. JSDoc namepaths and types get doc colors on every stretch between
 * leading asterisks. Identifier leaves whose text lexes as a keyword get an erase marker. The
 * keyword spellings are collected once in the constructor from the highlighter's keyword set, and
 * visitElement reads them for every leaf. Every result goes into the shared holder.
 */
package com.intellij.lang.javascript.validation;

import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.codeInsight.daemon.impl.HighlightInfoType;
import com.intellij.codeInsight.daemon.impl.analysis.HighlightInfoHolder;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6NamespaceImportExport;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSDocTokenTypes;
import com.intellij.lang.javascript.JSKeywordElementType;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.highlighting.JSHighlighter;
import com.intellij.lang.javascript.highlighting.TypeScriptHighlighter;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSForInStatement;
import com.intellij.lang.javascript.psi.JSGeneratorExpression;
import com.intellij.lang.javascript.psi.ecma6.ES6DecoratorDeclaration;
import com.intellij.lang.javascript.psi.ecma6.JSAssertClause;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.jsdoc.JSDocTagNamepath;
import com.intellij.lang.javascript.psi.jsdoc.JSDocTagType;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class JSKeywordHighlighterVisitor extends JSElementVisitor {
    @NotNull
    protected final HighlightInfoHolder myHolder;

    @NotNull
    protected final JSHighlighter myHighlighter;

    /**
     * Spellings of every JSKeywordElementType in the highlighter's keyword set; it is filled only
     * by the constructor and read only by visitElement.
     */
    @NotNull
    private final Set<String> myKeywords = new HashSet<>();

    public JSKeywordHighlighterVisitor(@NotNull HighlightInfoHolder holder, @NotNull DialectOptionHolder dialectOptionHolder) {
        this(holder, new JSHighlighter(dialectOptionHolder, true));
    }

    protected JSKeywordHighlighterVisitor(@NotNull HighlightInfoHolder holder, @NotNull JSHighlighter highlighter) {
        myHolder = holder;
        myHighlighter = highlighter;

        // Only tokens that are JSKeywordElementType carry a spelling, so other token types in the
        // set add nothing to myKeywords.
        TokenSet keywords = highlighter.getKeywords();
        for (IElementType keyword : keywords.getTypes()) {
            if (keyword instanceof JSKeywordElementType) {
                myKeywords.add(((JSKeywordElementType) keyword).getKeyword());
            }
        }
    }

    @Override
    public void visitJSGeneratorExpression(@NotNull JSGeneratorExpression element) {
        highlightChildKeywordOfType(element, JSTokenTypes.EACH_KEYWORD);
        super.visitJSGeneratorExpression(element);
    }

    @Override
    public void visitJSForInStatement(@NotNull JSForInStatement element) {
        highlightChildKeywordOfType(element, JSTokenTypes.EACH_KEYWORD);
        super.visitJSForInStatement(element);
    }

    @Override
    public void visitES6DecoratorDeclaration(@NotNull ES6DecoratorDeclaration node) {
        highlightChildKeywordOfType(node, JSTokenTypes.DECORATOR_KEYWORD);
        super.visitES6DecoratorDeclaration(node);
    }

    @Override
    public void visitES6FromClause(@NotNull ES6FromClause element) {
        highlightChildKeywordOfType(element, JSTokenTypes.FROM_KEYWORD);
        super.visitES6FromClause(element);
    }

    @Override
    public void visitES6NamespaceImportExport(@NotNull ES6NamespaceImportExport element) {
        highlightChildKeywordOfType(element, JSTokenTypes.AS_KEYWORD);
        super.visitES6NamespaceImportExport(element);
    }

    @Override
    public void visitES6ImportExportSpecifierAlias(@NotNull ES6ImportExportSpecifierAlias alias) {
        highlightChildKeywordOfType(alias, JSTokenTypes.AS_KEYWORD);
        super.visitES6ImportExportSpecifierAlias(alias);
    }

    @Override
    public void visitJSAttributeList(@NotNull JSAttributeList attributeList) {
        // Each accessor-style keyword is looked up separately, and findChildByType yields at most
        // one node per type, so each list gets at most one highlight for each of the three
        // keywords.
        super.visitJSAttributeList(attributeList);

        highlightChildKeywordOfType(attributeList, JSTokenTypes.GET_KEYWORD);
        highlightChildKeywordOfType(attributeList, JSTokenTypes.SET_KEYWORD);
        highlightChildKeywordOfType(attributeList, JSTokenTypes.ACCESSOR_KEYWORD);
    }

    @Override
    public void visitJSDocTagNamepath(@NotNull JSDocTagNamepath element) {
        // The dialect of the element picks the key, so TypeScript files get the TS_DOC_*
        // attributes and other files get the JS ones.
        highlightExcludingLeadingAsterisks(element, DialectDetector.isTypeScript(element) ?
                TypeScriptHighlighter.TS_DOC_TAG_NAMEPATH :
                JSHighlighter.JS_DOC_TAG_NAMEPATH);
        super.visitJSDocTagNamepath(element);
    }

    @Override
    public void visitJSDocTagType(@NotNull JSDocTagType element) {
        highlightExcludingLeadingAsterisks(element, DialectDetector.isTypeScript(element) ?
                TypeScriptHighlighter.TS_DOC_TYPE :
                JSHighlighter.JS_DOC_TYPE);
        super.visitJSDocTagType(element);
    }

    @Override
    public void visitElement(@NotNull PsiElement element) {
        if (element instanceof LeafPsiElement) {
            IElementType elementType = ((LeafPsiElement) element).getElementType();
            // Only plain and private identifier leaves are examined; real keyword tokens are left
            // to the lexer-based highlighting.
            if (elementType == JSTokenTypes.IDENTIFIER || elementType == JSTokenTypes.PRIVATE_IDENTIFIER) {
                String elementText = element.getText();
                // The set lookup is a cheap filter, so the lexer runs only on identifiers spelled
                // like a keyword.
                if (myKeywords.contains(elementText)) {
                    Lexer lexer = myHighlighter.getHighlightingLexer();
                    // The text is lexed on its own, and the check uses the first token produced;
                    // only when that token is a highlighter keyword does the identifier get
                    // ERASE_MARKER, which removes the keyword coloring the lexer would otherwise
                    // give this range.
                    lexer.start(elementText);
                    if (myHighlighter.getKeywords().contains(lexer.getTokenType())) {
                        myHolder.add(HighlightInfo
                                .newHighlightInfo(HighlightInfoType.INFORMATION)
                                .range(element.getNode())
                                .textAttributes(TextAttributes.ERASE_MARKER)
                                .create()
                        );
                    }
                }
            }
        }

        super.visitElement(element);
    }

    @Override
    public void visitAssertClause(@NotNull JSAssertClause assertClause) {
        // Unlike the other overrides, this one does not call super.
        highlightChildKeywordOfType(assertClause, JSTokenTypes.ASSERT_KEYWORD);
    }

    /**
     * Splits the element's text into ranges that skip each leading asterisk, using offsets
     * relative to the element. For example, with text "a.\n * b" the asterisk starts at 4 after
     * whitespace "\n " at 2; the newline lies at 0 in that whitespace, so the first range is
     * [0,2), startOffset becomes 5, and the final range is [5,7).
     */
    private void highlightExcludingLeadingAsterisks(@NotNull PsiElement element, @NotNull TextAttributesKey attributesKey) {
        ASTNode cur = element.getNode().getFirstChildNode();
        int startOffset = 0;
        while (cur != null) {
            if (cur.getElementType() == JSDocTokenTypes.DOC_COMMENT_LEADING_ASTERISK) {
                // An asterisk that starts exactly at startOffset has nothing before it, so no
                // range is added for it.
                if (startOffset != cur.getStartOffsetInParent()) {
                    int endOffset = cur.getStartOffsetInParent();

                    // End the range at the last line break before the asterisk
                    ASTNode prevNode = cur.getTreePrev();
                    // Stopping at the last newline of the preceding whitespace keeps the line
                    // break and the indentation before the asterisk uncolored.
                    if (prevNode.getElementType() == JSDocTokenTypes.DOC_WHITESPACE) {
                        int eol = prevNode.getText().lastIndexOf('\n');
                        if (eol >= 0) {
                            endOffset = prevNode.getStartOffsetInParent() + eol;
                        }
                    }

                    myHolder.add(HighlightInfo
                            .newHighlightInfo(HighlightInfoType.INFORMATION)
                            .range(element, TextRange.create(startOffset, endOffset))
                            .textAttributes(attributesKey)
                            .create());
                    // The next range starts right after the asterisk, so the asterisk itself is
                    // never colored.
                    startOffset = cur.getStartOffsetInParent() + cur.getTextLength();
                }
            }

            cur = cur.getTreeNext();
        }
        // This range is always added: it covers the whole element when there are no asterisks, and
        // it may be empty when an asterisk ends the element.
        myHolder.add(HighlightInfo
                .newHighlightInfo(HighlightInfoType.INFORMATION)
                .range(element, TextRange.create(startOffset, element.getNode().getTextLength()))
                .textAttributes(attributesKey)
                .create());
    }

    /**
     * Builds an informational highlight covering the whole node with the given key; the caller
     * must add it to the holder.
     */
    protected static HighlightInfo highlightKeyword(@NotNull final ASTNode keyword, @NotNull final TextAttributesKey key) {
        return HighlightInfo
                .newHighlightInfo(HighlightInfoType.INFORMATION)
                .range(keyword)
                .textAttributes(key)
                .create();
    }

    /**
     * Only the first direct child whose type is in the set is highlighted; if there is none,
     * nothing is added.
     */
    protected void highlightChildKeywordOfTypes(@NotNull final PsiElement parent, @NotNull final TokenSet types) {
        final ASTNode keyword = parent.getNode().findChildByType(types);
        if (keyword != null) {
            myHolder.add(highlightKeyword(keyword, myHighlighter.getMappedKey(JSHighlighter.JS_KEYWORD)));
        }
    }

    /**
     * Same as the TokenSet variant but for a single type. The JS keyword key is passed through
     * getMappedKey, so the highlighter can substitute its own attributes for its dialect.
     */
    protected void highlightChildKeywordOfType(@NotNull final PsiElement parent, @NotNull final IElementType type) {
        final ASTNode keyword = parent.getNode().findChildByType(type);
        if (keyword != null) {
            myHolder.add(highlightKeyword(keyword, myHighlighter.getMappedKey(JSHighlighter.JS_KEYWORD)));
        }
    }
}
