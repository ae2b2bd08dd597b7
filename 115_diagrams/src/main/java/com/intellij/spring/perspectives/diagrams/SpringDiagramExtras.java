/*
 * Adds Spring-specific behaviour to the diagram: data lookups, adding and dropping classes, and
 * editing a node. getData answers navigation and PSI requests from a single selected bean-pointer
 * node, then from a single selected Spring navigatable edge, and otherwise defers to the base
 * class. Classes added through the add action or dropped onto the diagram are wrapped as
 * user-defined class nodes, with drops limited to concrete classes. The class serves as its own
 * edit handler, and editing a bean node navigates to its definition.
 */
package com.intellij.spring.perspectives.diagrams;

import com.intellij.diagram.DiagramBuilder;
import com.intellij.diagram.DiagramEdge;
import com.intellij.diagram.DiagramNode;
import com.intellij.diagram.DiagramPresentationModel;
import com.intellij.diagram.actions.DiagramAddElementAction;
import com.intellij.diagram.actions.DiagramDefaultAddElementAction;
import com.intellij.diagram.extras.DiagramExtras;
import com.intellij.diagram.extras.EditNodeHandler;
import com.intellij.diagram.extras.providers.DiagramDnDProvider;
import com.intellij.diagram.util.DiagramUtils;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.project.Project;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.spring.model.SpringBeanPointer;
import com.intellij.spring.perspectives.diagrams.beans.SpringBeanPointerWrapper;
import com.intellij.spring.perspectives.diagrams.beans.SpringElementWrapper;
import com.intellij.spring.perspectives.diagrams.beans.UserDefinedClassWrapper;
import com.intellij.spring.perspectives.diagrams.edges.SpringNavigatableEdge;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SpringDiagramExtras extends DiagramExtras<SpringElementWrapper> implements EditNodeHandler<SpringElementWrapper> {
  @Override
  public Object getData(final String dataId, final List<DiagramNode<SpringElementWrapper>> selection, final DiagramBuilder builder) {
    if (CommonDataKeys.NAVIGATABLE.is(dataId) ||
        CommonDataKeys.NAVIGATABLE_ARRAY.is(dataId) ||
        CommonDataKeys.PSI_ELEMENT.is(dataId)) {
      // Only a one-node selection is used; a null, empty or multi-node selection skips to the edge
      // check.
      if (selection != null && selection.size() == 1) {
        SpringElementWrapper identifyingElement = selection.get(0).getIdentifyingElement();
        if (identifyingElement instanceof SpringBeanPointerWrapper) {
          final SpringBeanPointer pointer = ((SpringBeanPointerWrapper)identifyingElement).getWrapped();
          if (pointer.isValid()) {
            final PsiElement psiElement = pointer.getPsiElement();
            // PSI_ELEMENT gets the raw element even when it is not navigatable; the two navigation
            // keys need a Navigatable, wrapped in a one-item array for NAVIGATABLE_ARRAY.
            if (CommonDataKeys.PSI_ELEMENT.is(dataId)) {
              return psiElement;
            }
            if (psiElement instanceof Navigatable) {
              if (CommonDataKeys.NAVIGATABLE_ARRAY.is(dataId)) {
                return new Navigatable[]{(Navigatable)psiElement};
              }
              return psiElement;
            }
          }
        }
      }
      // Reached when the node path returned nothing, e.g. the pointer was invalid or several nodes
      // were selected.
      final List<DiagramEdge> edges = DiagramUtils.getSelectedEdges(builder);
      if (edges.size() == 1) {
        final DiagramEdge edge = edges.get(0);
        PsiElement psi = null;
        if (edge instanceof SpringNavigatableEdge) {
          psi = ((SpringNavigatableEdge)edge).getIdentifyingPsiElement();
        }
        // Edges answer only PSI_ELEMENT; navigation keys for an edge fall through to the
        // superclass.
        if (psi != null && CommonDataKeys.PSI_ELEMENT.is(dataId)) {
          return psi;
        }
      }
    }
    return super.getData(dataId, selection, builder);
  }

  @Override
  public DiagramAddElementAction getAddElementHandler() {
    return new DiagramDefaultAddElementAction() {

      @Override
      @NotNull
      protected Object convertElement(@NotNull final Object element) {
        // A PsiClass becomes a user-defined class node; anything else keeps the default
        // conversion.
        if (element instanceof PsiClass) {
          return new UserDefinedClassWrapper((PsiClass)element);
        }
        return super.convertElement(element);
      }
    };
  }

  @Nullable
  public EditNodeHandler<SpringElementWrapper> getEditNodeHandler() {
    return this;
  }

  public void doEdit(DiagramNode<SpringElementWrapper> node, DiagramPresentationModel presentationModel) {
    SpringElementWrapper element = node.getIdentifyingElement();
    // Each guard returns quietly, so non-bean nodes, invalid pointers and non-navigatable elements
    // do nothing on edit.
    if (!(element instanceof SpringBeanPointerWrapper)) return;

    final SpringBeanPointer pointer = ((SpringBeanPointerWrapper)element).getWrapped();
    if (!pointer.isValid()) return;

    final PsiElement psiElement = pointer.getPsiElement();
    if (!(psiElement instanceof Navigatable)) return;

    final Navigatable navigatable = (Navigatable)psiElement;
    if (navigatable.canNavigate()) {
      // The true argument asks for focus on the opened location.
      navigatable.navigate(true);
    }
  }

  public String suggestDiagramFileName(SpringElementWrapper data) {
    return data.getName();
  }

  @Override
  public DiagramDnDProvider<SpringElementWrapper> getDnDProvider() {
    return new DiagramDnDProvider<SpringElementWrapper>() {
      public boolean isAcceptedForDnD(final Object element, final Project project) {
        if (isConcreteClass(element)) {
          return true;
        }
        return false;
      }

      @Override
      public SpringElementWrapper[] wrapToModelObject(final Object element, final Project project) {
        // The cast expects only elements approved by isAcceptedForDnD, which are always PsiClass
        // instances.
        return new SpringElementWrapper[] {new UserDefinedClassWrapper((PsiClass)element)};
      }
    };
  }

  private static boolean isConcreteClass(Object o) {
    // Rejects interfaces, enums and classes with the abstract modifier, so only instantiable
    // classes are accepted for drop.
    return o instanceof PsiClass && !((PsiClass)o).isInterface() && !((PsiClass)o).isEnum() && !((PsiClass)o).hasModifierProperty("abstract");
  }

}
