/*
 * Supplies parameter hints for a JavaScript attribute, built from the XML element descriptor that
 * backs it. When a hint is requested, findElementForParameterInfo finds the attribute around the
 * caret and offers its backed descriptor as the only item, and showParameterInfo anchors the hint
 * at the attribute's text offset. As the caret moves, updateParameterInfo closes the hint if the
 * caret has left that attribute, or else marks the current comma-separated parameter. updateUI
 * hands drawing to XmlParameterInfoHandler and flags the names the attribute already has values
 * for.
 */
package com.intellij.javascript;

import com.intellij.codeInsight.hint.api.impls.XmlParameterInfoHandler;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.MutableLookupElement;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.ecmal4.JSAttribute;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSAttributeImpl;
import com.intellij.lang.parameterInfo.CreateParameterInfoContext;
import com.intellij.lang.parameterInfo.ParameterInfoContext;
import com.intellij.lang.parameterInfo.ParameterInfoHandler;
import com.intellij.lang.parameterInfo.ParameterInfoUIContext;
import com.intellij.lang.parameterInfo.ParameterInfoUtils;
import com.intellij.lang.parameterInfo.UpdateParameterInfoContext;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Function;
import com.intellij.xml.XmlElementDescriptor;

import org.jetbrains.annotations.NotNull;

public class JSAnnotationParameterInfoHandler implements ParameterInfoHandler<JSAttribute, XmlElementDescriptor> {
    public boolean couldShowInLookup() {
        return true;
    }

    public Object[] getParametersForLookup(LookupElement item, ParameterInfoContext context) {
        // A lookup element that is not mutable yields null, while a mutable one whose object is
        // not a descriptor yields an empty array.
        if (!(item instanceof MutableLookupElement)) return null;
        Object object = item.getObject();
        if (object instanceof XmlElementDescriptor) return new Object[]{object};
        return ArrayUtil.EMPTY_OBJECT_ARRAY;
    }

    public Object[] getParametersForDocumentation(XmlElementDescriptor descriptor, ParameterInfoContext context) {
        // Documentation lists the descriptor's entries in the order XmlParameterInfoHandler sorts
        // them.
        return XmlParameterInfoHandler.getSortedDescriptors(descriptor);
    }

    public JSAttribute findElementForParameterInfo(final CreateParameterInfoContext context) {
        final JSAttribute attribute = ParameterInfoUtils.findParentOfType(context.getFile(), context.getOffset(), JSAttribute.class);

        if (attribute != null) {
            // The cast expects each JSAttribute found here to be a JSAttributeImpl, and an
            // attribute with no backing descriptor gets no hint.
            final XmlElementDescriptor elementDescriptor = ((JSAttributeImpl)attribute).getBackedDescriptor();
            if (elementDescriptor!=null) {
              context.setItemsToShow(new Object[] {elementDescriptor});
              return attribute;
            }
        }
        return null;
    }

    public void showParameterInfo(@NotNull final JSAttribute element, final CreateParameterInfoContext context) {
        context.showHint(element, element.getTextOffset(), this);
    }

    public JSAttribute findElementForUpdatingParameterInfo(final UpdateParameterInfoContext context) {
        return ParameterInfoUtils.findParentOfType(context.getFile(), context.getOffset(), JSAttribute.class);
    }

    public void updateParameterInfo(@NotNull final JSAttribute element, final UpdateParameterInfoContext context) {
        // Owners are compared by identity, so moving the caret into a different attribute closes
        // the hint instead of retargeting it.
        if (context.getParameterOwner() != element) {
            context.removeHint();
            return;
        }
        // The index counts the COMMA tokens in the attribute's node before the caret, so a caret
        // just past the second comma gives 2.
        final int currentParameterIndex = ParameterInfoUtils.getCurrentParameterIndex(element.getNode(), context.getOffset(), JSTokenTypes.COMMA);
        context.setCurrentParameter(currentParameterIndex);
    }

    @NotNull
    public String getParameterCloseChars() {
        // Any of these three characters, the comma, the closing bracket or the opening brace, is
        // taken as closing the current parameter.
        return ",]{";
    }

    public boolean tracksParameterIndex() {
        return true;
    }

    public void updateUI(final XmlElementDescriptor descriptor, final ParameterInfoUIContext context) {
        XmlParameterInfoHandler.updateElementDescriptor(descriptor, context, new Function<String, Boolean>() {
            // The owner is read once, when the function object is built, and the cast relies on
            // the hint having been shown for a JSAttribute.
            final JSAttribute attr = (JSAttribute) context.getParameterOwner();
            public Boolean fun(String name) {
                // A name counts as already given whenever the attribute has any value for it.
                return attr.getValueByName(name) != null;
            }
        });
    }
}
