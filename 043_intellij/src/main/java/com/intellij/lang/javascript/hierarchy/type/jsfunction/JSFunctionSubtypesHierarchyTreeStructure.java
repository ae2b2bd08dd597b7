/*
 * Builds the subtypes view, where each node's children are the elements whose qualified names the
 * type evaluator reports as extending that node's function. Children are built lazily when a node
 * is expanded, each wrapped in a descriptor whose parent is the expanded node. Collection runs in
 * two passes: first every candidate is gathered with its name while noting which names have at
 * least one real declaration, then implicit-namespace entries are filtered against that set.
 */
package com.intellij.lang.javascript.hierarchy.type.jsfunction;

import com.intellij.ide.hierarchy.HierarchyNodeDescriptor;
import com.intellij.ide.hierarchy.HierarchyTreeStructure;
import com.intellij.lang.javascript.hierarchy.JSHierarchyUtils;
import com.intellij.lang.javascript.index.JSNamedElementIndexItemBase;
import com.intellij.lang.javascript.index.JSNamedElementProxy;
import com.intellij.lang.javascript.index.JSTypeEvaluateManager;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class JSFunctionSubtypesHierarchyTreeStructure extends HierarchyTreeStructure {
    public JSFunctionSubtypesHierarchyTreeStructure(Project project, JSNamedElement jsNamedElement) {
        // The root descriptor has a null parent and the flag set to true; children are created
        // with false.
        super(project, new JSFunctionHierarchyNodeDescriptor(project, null, jsNamedElement, true));
    }

    /**
     * Accepts an existing descriptor as the root instead of building one from an element.
     */
    public JSFunctionSubtypesHierarchyTreeStructure(Project project, HierarchyNodeDescriptor hierarchyNodeDescriptor) {
        super(project, hierarchyNodeDescriptor);
    }

    @Override
    @NotNull
    protected Object[] buildChildren(@NotNull HierarchyNodeDescriptor hierarchyNodeDescriptor) {
        // The cast holds because every descriptor in this tree is a
        // JSFunctionHierarchyNodeDescriptor, including those buildChildren creates.
        final JSNamedElement jsFunction = ((JSFunctionHierarchyNodeDescriptor) hierarchyNodeDescriptor).getJSFunction();
        String qName = JSHierarchyUtils.getQName(jsFunction);
        List<JSNamedElement> subclasses = new ArrayList<>();
        // Without a qualified name no search runs and the node ends up with zero children.
        if (qName != null) {
            final List<Pair<JSNamedElement, String>> possibleSubclasses = new LinkedList<>();
            final Set<String> hasNonImplicitNamespaceElement = new THashSet<>();
            // Each subclass name is resolved relative to the file that contains the function.
            final PsiFile containingFile = jsFunction.getContainingFile();
            JSTypeEvaluateManager.iterateSubclasses(jsFunction, qName, new JSTypeEvaluateManager.NamespaceProcessor() {
                @Override
                public boolean process(String subclassQName, VirtualFile virtualFile) {
                    // One name may resolve to several elements; each is kept paired with that name
                    // for the filtering pass.
                    for (JSNamedElement element : JSResolveUtil.findElementsByQName(subclassQName, containingFile)) {
                        possibleSubclasses.add(Pair.create(element, subclassQName));
                        // An element counts as a real declaration unless it is an index proxy
                        // whose item type is ImplicitNamespace.
                        if (!(element instanceof JSNamedElementProxy) || ((JSNamedElementProxy) element).getIndexItem().getType() != JSNamedElementIndexItemBase.NamedItemType.ImplicitNamespace) {
                            hasNonImplicitNamespaceElement.add(subclassQName);
                        }
                    }
                    // Returning true keeps the iteration going over every reported subclass.
                    return true;
                }
            });
            // an implicit namespace entry is dropped when the same name also has a real declaration
            for (Pair<JSNamedElement, String> pair : possibleSubclasses) {
                JSNamedElement element = pair.first;
                // For example, if name a.B resolves to an implicit-namespace proxy and a function,
                // only the function is kept; if it resolves to the implicit-namespace proxy alone,
                // that proxy is kept.
                if (!(element instanceof JSNamedElementProxy) || ((JSNamedElementProxy) element).getIndexItem().getType() != JSNamedElementIndexItemBase.NamedItemType.ImplicitNamespace || !hasNonImplicitNamespaceElement.contains(pair.second)) {
                    subclasses.add(element);
                }
            }
        }
        // One descriptor per kept element, in the order the candidates were found.
        HierarchyNodeDescriptor[] descriptors = new HierarchyNodeDescriptor[subclasses.size()];
        int i = 0;
        Iterator<JSNamedElement> it = subclasses.iterator();
        while (it.hasNext()) {
            descriptors[i] = new JSFunctionHierarchyNodeDescriptor(this.myProject, hierarchyNodeDescriptor, it.next(), false);
            i++;
        }
        return descriptors;
    }
}
