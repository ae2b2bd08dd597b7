/*
 * Supplies the structure view for XML files whose DOM root is a Webflow Flow, returning null for
 * JSP files and for XML without that root. The builder and its tree model share ALWAYS_SHOW, so
 * every DOM element is shown in the tree. The model treats BeanImport, Binding, If, Input, Output,
 * Secured and Var elements as leaves and never forces an expand arrow. It also offers one filter
 * that hides everything except the four state kinds.
 */
package com.intellij.spring.webflow.structure;

import com.intellij.icons.AllIcons;
import com.intellij.ide.structureView.StructureViewBuilder;
import com.intellij.ide.structureView.StructureViewModel;
import com.intellij.ide.structureView.StructureViewTreeElement;
import com.intellij.ide.structureView.xml.XmlStructureViewBuilderProvider;
import com.intellij.ide.util.treeView.smartTree.ActionPresentation;
import com.intellij.ide.util.treeView.smartTree.ActionPresentationData;
import com.intellij.ide.util.treeView.smartTree.Filter;
import com.intellij.ide.util.treeView.smartTree.TreeElement;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.jsp.JspFile;
import com.intellij.psi.xml.XmlFile;
import com.intellij.spring.webflow.model.xml.ActionState;
import com.intellij.spring.webflow.model.xml.BeanImport;
import com.intellij.spring.webflow.model.xml.Binding;
import com.intellij.spring.webflow.model.xml.DecisionState;
import com.intellij.spring.webflow.model.xml.Flow;
import com.intellij.spring.webflow.model.xml.If;
import com.intellij.spring.webflow.model.xml.Input;
import com.intellij.spring.webflow.model.xml.Output;
import com.intellij.spring.webflow.model.xml.Secured;
import com.intellij.spring.webflow.model.xml.SubflowState;
import com.intellij.spring.webflow.model.xml.Var;
import com.intellij.spring.webflow.model.xml.ViewState;
import com.intellij.util.ConstantFunction;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.DomFileElement;
import com.intellij.util.xml.DomManager;
import com.intellij.util.xml.DomService;
import com.intellij.util.xml.structure.DomStructureTreeElement;
import com.intellij.util.xml.structure.DomStructureViewBuilder;
import com.intellij.util.xml.structure.DomStructureViewTreeModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WebflowStructureViewBuilderProvider implements XmlStructureViewBuilderProvider {

  /**
   * Returns SHOW for any element and is passed to both the builder and the model.
   */
  private static final ConstantFunction<DomElement, DomService.StructureViewMode> ALWAYS_SHOW = new ConstantFunction<>(DomService.StructureViewMode.SHOW);

  public StructureViewBuilder createStructureViewBuilder(@NotNull final XmlFile file) {
    // JSP files are excluded before the DOM lookup, and a null result means this provider builds
    // no view for the file.
    if (file instanceof JspFile) return null;
    final DomFileElement<Flow> fileElement = DomManager.getDomManager(file.getProject()).getFileElement(file, Flow.class);
    if (fileElement == null) return null;

    // Overridden so the view uses the custom model below, with the same show-all mode and the
    // current editor, which may be null.
    return new DomStructureViewBuilder(file, ALWAYS_SHOW) {
      @NotNull
      public StructureViewModel createStructureViewModel(@Nullable final Editor editor) {
        final MyStructureViewTreeModel treeModel = new MyStructureViewTreeModel(file, ALWAYS_SHOW, editor);
        return treeModel;
      }
    };
  }

  private static class MyStructureViewTreeModel extends DomStructureViewTreeModel implements StructureViewModel.ElementInfoProvider {
    private MyStructureViewTreeModel(final XmlFile file,
                                     final ConstantFunction<DomElement, DomService.StructureViewMode> alwaysShow,
                                     @Nullable final Editor editor) {
      super(file, alwaysShow, editor);
    }


    /**
     * With false, a node shows an expand arrow only when it actually has children.
     */
    public boolean isAlwaysShowsPlus(final StructureViewTreeElement element) {
      return false;
    }

    public boolean isAlwaysLeaf(final StructureViewTreeElement element) {
      // Elements of these kinds are shown without children even when their DOM holds sub-elements.
      return isDomElementOfKind(element, BeanImport.class, Binding.class, If.class, Input.class, Output.class, Secured.class, Var.class);
    }

    @NotNull
    public Filter[] getFilters() {
      final Filter[] filters = {new Filter() {
        public boolean isVisible(final TreeElement treeNode) {
          // With the filter on, only action, decision, subflow and view states stay visible, and
          // the cast assumes every node is a DOM tree element.
          return isDomElementOfKind((StructureViewTreeElement)treeNode, ActionState.class, DecisionState.class, SubflowState.class,
                                    ViewState.class);
        }

        // Not reverted, so the visible nodes are the matching states rather than everything else.
        public boolean isReverted() {
          return false;
        }

        @NotNull
        public ActionPresentation getPresentation() {
          final ActionPresentationData data = new ActionPresentationData("States", "Show states only", AllIcons.Toolbar.Folders);
          return data;
        }

        @NotNull
        public String getName() {
          // The filter's name is the public FILTER_STATES_ONLY constant, so other code can refer
          // to this filter by it.
          return FILTER_STATES_ONLY;
        }
      }};
      return filters;
    }


    /**
     * Casts to DomStructureTreeElement, so a node of another type throws ClassCastException.
     * Returns true at the first kind the element is an instance of, subtypes included, and false
     * when no kinds are given.
     */
    private static boolean isDomElementOfKind(final StructureViewTreeElement element, Class<? extends DomElement>... kinds) {
      final DomElement domElement = ((DomStructureTreeElement)element).getElement();
      for (final Class<? extends DomElement> clazz : kinds) {
        if (clazz.isInstance(domElement)) return true;
      }
      return false;
    }
  }

  public static final String FILTER_STATES_ONLY = "States only";
}
