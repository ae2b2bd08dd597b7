/*
 * Tag PSI for Slim that handles tag-less lines and shorthand attributes. A missing name falls back
 * to "div", and attribute lookup by name resolves `.`/`#` shorthand through the attribute's
 * patched local name. The XML descriptor is wrapped in SlimElementDescriptor, and the cached value
 * of "class" joins every class attribute on the tag.
 */
package org.jetbrains.plugins.slim.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.html.HtmlTag;
import com.intellij.psi.impl.source.tree.SharedImplUtil;
import com.intellij.psi.impl.source.xml.XmlTagImpl;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlChildRole;
import com.intellij.util.CharTable;
import com.intellij.xml.XmlElementDescriptor;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.slim.psi.SlimElementTypes;

public final class SlimTagImpl extends XmlTagImpl implements HtmlTag {

    public SlimTagImpl() {
        super(SlimElementTypes.SLIM_TAG);
    }

    @NotNull
    @Override
    public String getName() {
        String name = super.getName();
        // A line such as `.note` has no tag name, so the superclass returns an empty name and the
        // tag is treated as a div.
        String result = !StringUtil.isEmpty(name) ? name : "div";
        if (result == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                    "org/jetbrains/plugins/slim/psi/impl/SlimTagImpl", "getName"));
        }
        return result;
    }

    @Override
    public String toString() {
        return "SlimTag:" + getName();
    }

    /**
     * Returns the first matching attribute, or null for a null qname or no match. Names are
     * interned in the tree's char table so that case-sensitive matches can use equals.
     */
    public XmlAttribute getAttribute(final String qname) {
        if (qname == null) {
            return null;
        }

        final CharTable charTableByTree = SharedImplUtil.findCharTableByTree(this);
        final XmlAttribute[] attributes = getAttributes();
        final CharSequence charTableIndex = charTableByTree.intern(qname);

        final boolean caseSensitive = isCaseSensitive();

        for (XmlAttribute attribute : attributes) {
            ASTNode attrNameElement = XmlChildRole.ATTRIBUTE_NAME_FINDER.findChild(attribute.getNode());
            // A shorthand attribute's name node is the empty SlimClassOrIdImpl, so its text cannot
            // be compared and its local name ("class" or "id") is used instead.
            CharSequence name = (attrNameElement instanceof SlimClassOrIdImpl) ?
                                charTableByTree.intern(attribute.getLocalName()) : (attrNameElement != null ? attrNameElement.getChars() : null);
            if (name != null && (caseSensitive ? name.equals(charTableIndex) : Comparing.equal(name, charTableIndex, false))) {
                return attribute;
            }
        }
        return null;

    }

    @Override
    public XmlElementDescriptor getDescriptor() {
        final XmlElementDescriptor descriptor = super.getDescriptor();
        // A null descriptor stays null. Otherwise it is wrapped relaxed and case-insensitive.
        return descriptor == null ? null : new SlimElementDescriptor(descriptor, true, false);
    }

    @Override
    protected void cacheOneAttributeValue(final String name, String value, final Map<String, String> attributesValueMap) {
        // values of all class attributes are joined into one
        if (name.equals("class")) {
            // The passed value is ignored. For `.a.b class="c"` the class values are appended in
            // tree order with spaces, giving "a b c" after trim.
            final XmlAttribute[] attributes = getAttributes();
            StringBuilder attributeValue = new StringBuilder();
            for (XmlAttribute attribute : attributes) {
                if (attribute.getName().equals("class")) {
                    attributeValue.append(attribute.getValue()).append(' ');
                }
            }
            attributesValueMap.put(name, attributeValue.toString().trim());
        } else {
            super.cacheOneAttributeValue(name, value, attributesValueMap);
        }
    }
}
