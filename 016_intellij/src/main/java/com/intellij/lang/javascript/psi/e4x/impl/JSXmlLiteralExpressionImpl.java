/*
 * Models an XML literal inside JavaScript as an XML tag that also acts as a JavaScript literal
 * expression and an HTML tag. Every literal-kind check answers false, and property name, indexing
 * data and significant value are all null. An unprefixed namespace is resolved through the
 * project's default HTML doctype.
 */
package com.intellij.lang.javascript.psi.e4x.impl;

import com.intellij.javaee.ExternalResourceManagerEx;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.html.HtmlTag;
import com.intellij.psi.impl.source.html.dtd.HtmlNSDescriptorImpl;
import com.intellij.psi.impl.source.xml.XmlTagImpl;
import com.intellij.psi.xml.XmlDocument;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTagValue;
import com.intellij.xml.XmlNSDescriptor;
import com.intellij.xml.util.XmlUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSXmlLiteralExpressionImpl extends XmlTagImpl implements JSLiteralExpression, HtmlTag {
    /**
     * The element type passed to XmlTagImpl ties this node to XML_LITERAL_EXPRESSION.
     */
    public JSXmlLiteralExpressionImpl() {
        super(JSElementTypes.XML_LITERAL_EXPRESSION);
    }

    /**
     * Only the empty namespace is resolved, whatever the value of strict; any other namespace, or
     * a doctype with no file or document, yields null.
     */
    public XmlNSDescriptor getNSDescriptor(String namespace, boolean strict) {
        if (namespace.isEmpty()) {
            final XmlFile htmlNS = XmlUtil.findNamespace(
              getContainingFile(),
              ExternalResourceManagerEx.getInstanceEx().getDefaultHtmlDoctype(getProject())
            );

            if (htmlNS != null) {
                final XmlDocument document = htmlNS.getDocument();

                if (document != null) {
                    // Casts the document's metadata to XmlNSDescriptor and wraps it so HTML rules
                    // apply to unprefixed tags.
                    return new HtmlNSDescriptorImpl((XmlNSDescriptor)document.getMetaData());
                }
            }
        }
        return null;
    }

    @Override
    public boolean isQuotedLiteral() {
            return false;
        }
    @Override
    public boolean isRegExpLiteral() {
        return false;
    }

    public boolean isOctalLiteral() {
        return false;
    }

    public boolean isBinaryLiteral() {
        return false;
    }

    public boolean isHexLiteral() {
        return false;
    }

    @Override
    public boolean isNumericLiteral() {
        return false;
    }

    @Override
    public boolean isBooleanLiteral() {
        return false;
    }

    @Override
    public void accept(@NotNull PsiElementVisitor visitor) {
        // JavaScript visitors see this node as a literal expression, not an XML tag, while all
        // other visitors get XmlTagImpl's handling.
        if (visitor instanceof JSElementVisitor) {
            ((JSElementVisitor) visitor).visitJSLiteralExpression(this);
        } else {
            super.accept(visitor);
        }
    }

    @Override
    @Nullable
    public String getValueAsPropertyName() {
        return null;
    }

    /**
     * Replacement goes through JSChangeUtil so the node is swapped as a JavaScript expression.
     */
    public JSExpression replace(JSExpression replaceWith) {
        return JSChangeUtil.replaceExpression(this, replaceWith);
    }

    @Nullable
    public JSElementIndexingData getIndexingData() {
        return null;
    }

    @Override
    @Nullable
    public String getSignificantValue() {
        return null;
    }

    @Override
    @NotNull
    public XmlTagValue getValue() {
        return super.getValue();
    }
}
