/*
 * Builds the Slim syntax tree on top of IntelliJ's indentation-driven block parser, which uses EOL
 * and INDENT tokens to open and close one block per indented line. advanceLexer steps in before
 * the superclass for attribute names, doctype lines, `.`/`#` class and id shortcuts and attribute
 * shortcuts, and wraps each in SLIM_ARGUMENT or SLIM_DOCTYPE nodes. Attribute values go through
 * parseValue, which hands quoted strings to parseString and handles single template-code tokens
 * and braced values itself. closeBlock decides how each block's marker is finished. Bad input is
 * reported with builder.error and parsing continues, but every marker opened here is still
 * finished so the tree stays balanced.
 */
package org.jetbrains.plugins.slim.parser;

import com.intellij.indentation.IndentationParser;
import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.xml.XmlTokenType;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.slim.SlimUtil;
import org.jetbrains.plugins.slim.psi.SlimElementTypes;
import org.jetbrains.plugins.slim.psi.SlimTokenTypes;

public final class SlimParser extends IndentationParser {

    public SlimParser(@Nullable List<IElementType> containerTypes) {
        // The document and tag element types plus the EOL and INDENT tokens set up the
        // superclass's block handling; containerTypes may be null.
        super(SlimElementTypes.SLIM_DOCUMENT, SlimElementTypes.SLIM_TAG, SlimTokenTypes.EOL, SlimTokenTypes.INDENT,
                containerTypes);
    }

    /**
     * Token type that SlimUtil reports for embedded template-engine code, compared by identity in
     * parseValue and parseString.
     */
    private static IElementType getTemplateEngineLanguage() {
        return SlimUtil.getOuterLanguageTokenType();
    }

    @Override
    protected void closeBlock(@NotNull PsiBuilder builder, @NotNull PsiBuilder.Marker marker,
                              @Nullable IElementType startTokenType)
    {
        // advanceLexer already wraps the doctype line in SLIM_DOCTYPE, so the block marker is
        // dropped and adds no node of its own.
        if (startTokenType == SlimTokenTypes.DOCTYPE_KWD) {
            marker.drop();
            return;
        }
        else if (startTokenType == SlimTokenTypes.FILTER) {
            // Filter blocks become a single SLIM_FILTER node and get none of the end-tag nodes
            // added below.
            marker.done(SlimElementTypes.SLIM_FILTER);
            return;
        }

        // Slim source has no closing tags, so two empty markers are finished at the current
        // position to add zero-length end-tag-start and tag-end nodes, in that order.
        builder.mark().done(SlimElementTypes.XML_END_TAG_START);
        builder.mark().done(SlimElementTypes.XML_TAG_END);

        // The superclass finishes the block marker only after the synthetic end nodes, so they end
        // up inside the tag.
        super.closeBlock(builder, marker, startTokenType);
    }

    /**
     * Each branch consumes its own tokens and finishes its own markers; only tokens not matched
     * here reach the superclass's default handling.
     */
    @Override
    protected void advanceLexer(@NotNull PsiBuilder builder) {
        final IElementType tokenType = builder.getTokenType();

        if (tokenType == SlimTokenTypes.ATTR_NAME) {
            parseAttr(builder);
        } else if (SlimTokenTypes.DOCTYPE_KWD == tokenType) {
            final PsiBuilder.Marker mark = builder.mark();

            builder.advanceLexer();

            IElementType type = builder.getTokenType();
            if (type != SlimTokenTypes.DOCTYPE) {
                builder.error("Doctype specification expected");
            }

            // The second token is consumed and kept inside SLIM_DOCTYPE even when it was not
            // DOCTYPE and an error was reported.
            builder.advanceLexer();

            mark.done(SlimElementTypes.SLIM_DOCTYPE);
        } else if (tokenType == SlimTokenTypes.CLASS_START || tokenType == SlimTokenTypes.ID_START) {
            // For `.foo` the tree becomes SLIM_ARGUMENT containing CLASS_START, an empty
            // SLIM_CLASS_OR_ID placed right after it to act as the name, and SLIM_ARGUMENT_VALUE
            // holding CLASS.
            PsiBuilder.Marker argument = builder.mark();

            builder.advanceLexer();
            builder.mark().done(SlimElementTypes.SLIM_CLASS_OR_ID);

            PsiBuilder.Marker value = builder.mark();

            IElementType type = builder.getTokenType();
            // Either an ID or a CLASS token is accepted after either kind of start token.
            if (type == SlimTokenTypes.ID || type == SlimTokenTypes.CLASS) {
                builder.advanceLexer();
            } else {
                // The message names the kind from the start token, so `#` followed by an
                // unexpected token gives "Expected id name".
                builder.error(
                        "Expected " + (tokenType == SlimTokenTypes.ID_START ? "id" : "class")
                                + " name"
                );
            }

            // The value node is finished even when empty, so the argument always has the same
            // shape.
            value.done(SlimElementTypes.SLIM_ARGUMENT_VALUE);

            argument.done(SlimElementTypes.SLIM_ARGUMENT);
        } else if (tokenType == SlimTokenTypes.ATTRIBUTE_SHORTCUT) {
            // The shortcut token and whichever single token follows it are consumed together as
            // the name, without checking that second token's type.
            PsiBuilder.Marker attributeMarker = builder.mark();

            PsiBuilder.Marker attributeNameMarker = builder.mark();
            builder.advanceLexer();
            builder.advanceLexer();
            attributeNameMarker.done(SlimElementTypes.SLIM_ATTR_NAME);

            if (SlimTokenTypes.EQUALS == builder.getTokenType()) {
                builder.advanceLexer();

                parseValue(builder);
            }

            attributeMarker.done(SlimElementTypes.SLIM_ARGUMENT);
        } else {
            super.advanceLexer(builder);
        }
    }

    protected boolean isCustomTagDelimiter(IElementType type) {
        return type == SlimTokenTypes.COLON;
    }

    /**
     * A bare name with no EQUALS, such as `checked`, gives SLIM_ARGUMENT holding only
     * SLIM_ATTR_NAME and no value node.
     */
    private static void parseAttr(PsiBuilder builder) {
        PsiBuilder.Marker attrMark = builder.mark();

        PsiBuilder.Marker attrNameMark = builder.mark();
        builder.advanceLexer();
        attrNameMark.done(SlimElementTypes.SLIM_ATTR_NAME);

        IElementType type = builder.getTokenType();
        if (SlimTokenTypes.EQUALS == type) {
            builder.advanceLexer();
            parseValue(builder);
        }

        attrMark.done(SlimElementTypes.SLIM_ARGUMENT);
    }

    /**
     * Any other token leads to an error at the current position with nothing consumed, so the
     * caller's argument node ends just after the `=`.
     */
    private static void parseValue(PsiBuilder builder) {
        final IElementType type = builder.getTokenType();

        if (XmlTokenType.XML_ATTRIBUTE_VALUE_START_DELIMITER.equals(type)) {
            parseString(builder);
        } else if (type == getTemplateEngineLanguage()) {
            PsiBuilder.Marker mark = builder.mark();

            builder.advanceLexer();

            mark.done(SlimElementTypes.SLIM_ARGUMENT_VALUE);
        } else if (type == SlimTokenTypes.OPEN_BRACE) {
            // foo =(
            //   bar
            // )
            PsiBuilder.Marker mark = builder.mark();

            // The value may contain at most one template-code token between the braces, and both
            // the template code and the closing brace are optional.
            builder.advanceLexer();

            if (builder.getTokenType() == getTemplateEngineLanguage()) {
                builder.advanceLexer();
            }

            if (builder.getTokenType() == SlimTokenTypes.CLOSE_BRACE) {
                builder.advanceLexer();
            } else {
                builder.error("Unclosed wrapped attribute value");
            }

            mark.done(SlimElementTypes.SLIM_ARGUMENT_VALUE);
        } else {
            builder.error("Expected argument value");
        }
    }

    /**
     * Consumes the opening delimiter, then any run of literal, template-code and interpolation
     * tokens. It stops at the first other token, such as an end of line.
     */
    private static void parseString(@NotNull PsiBuilder builder) {
        // no escaping in string literal, show as is
        PsiBuilder.Marker mark = builder.mark();

        builder.advanceLexer();

        IElementType type = builder.getTokenType();
        while (type == SlimTokenTypes.STRING_LITERAL
                || type == getTemplateEngineLanguage()
                || type == SlimTokenTypes.INTERPOLATION_START
                || type == SlimTokenTypes.INTERPOLATION_END
                || type == SlimTokenTypes.UNESCAPED_INTERPOLATION_START
                || type == SlimTokenTypes.UNESCAPED_INTERPOLATION_END)
        {
            builder.advanceLexer();

            type = builder.getTokenType();
        }

        if (type == XmlTokenType.XML_ATTRIBUTE_VALUE_END_DELIMITER) {
            builder.advanceLexer();

            mark.done(SlimElementTypes.SLIM_ARGUMENT_VALUE);
        } else {
            // The node is still finished on this path so the unclosed value keeps the same element
            // type.
            builder.error("Unclosed string literal");

            mark.done(SlimElementTypes.SLIM_ARGUMENT_VALUE);
        }
    }
}
