/*
 * Supplies the Spring Web Flow diagram with what it draws: the root wrapper a diagram opens on,
 * node titles and tooltips, the rows inside each node, and each row's label, icon and type text.
 * findInDataContext picks the root. It prefers the current flow XML file and otherwise uses the
 * module. getNodeItems turns a wrapped DOM state into a mixed list of property lines
 * (SimpleColoredText) and child DOM elements. getItemName, getItemIcon and getItemType then render
 * each of those rows by checking its runtime type. Invalid wrappers and DOM elements get an
 * invalid marker instead of having their content read.
 */
package com.intellij.spring.webflow.diagram.managers;

import com.intellij.diagram.AbstractDiagramElementManager;
import com.intellij.diagram.presentation.DiagramState;
import com.intellij.icons.AllIcons;
import com.intellij.jam.model.util.JamCommonUtil;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiType;
import com.intellij.psi.xml.XmlFile;
import com.intellij.spring.webflow.diagram.WebflowDiagramPresentationConstants;
import com.intellij.spring.webflow.diagram.beans.wrappers.WebflowDomElementWrapper;
import com.intellij.spring.webflow.diagram.beans.wrappers.WebflowElementWrapper;
import com.intellij.spring.webflow.diagram.beans.wrappers.WebflowFlowWrapper;
import com.intellij.spring.webflow.diagram.beans.wrappers.WebflowModuleWrapper;
import com.intellij.spring.webflow.model.WebflowDomModelManager;
import com.intellij.spring.webflow.model.xml.ActionsOwner;
import com.intellij.spring.webflow.model.xml.Attribute;
import com.intellij.spring.webflow.model.xml.AttributesOwner;
import com.intellij.spring.webflow.model.xml.DecisionState;
import com.intellij.spring.webflow.model.xml.EndState;
import com.intellij.spring.webflow.model.xml.Evaluate;
import com.intellij.spring.webflow.model.xml.EvaluatesOwner;
import com.intellij.spring.webflow.model.xml.ExceptionHandler;
import com.intellij.spring.webflow.model.xml.ExceptionHandlerOwner;
import com.intellij.spring.webflow.model.xml.GlobalTransitions;
import com.intellij.spring.webflow.model.xml.If;
import com.intellij.spring.webflow.model.xml.Input;
import com.intellij.spring.webflow.model.xml.OnEnd;
import com.intellij.spring.webflow.model.xml.OnEntry;
import com.intellij.spring.webflow.model.xml.OnExit;
import com.intellij.spring.webflow.model.xml.OnRender;
import com.intellij.spring.webflow.model.xml.OnStart;
import com.intellij.spring.webflow.model.xml.Output;
import com.intellij.spring.webflow.model.xml.RendersOwner;
import com.intellij.spring.webflow.model.xml.Set;
import com.intellij.spring.webflow.model.xml.SetOwner;
import com.intellij.spring.webflow.model.xml.SetsOwner;
import com.intellij.spring.webflow.model.xml.SubflowState;
import com.intellij.spring.webflow.model.xml.Var;
import com.intellij.spring.webflow.model.xml.ViewState;
import com.intellij.spring.webflow.util.WebflowUtil;
import com.intellij.ui.SimpleColoredText;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.EmptyIcon;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.DomUtil;
import com.intellij.util.xml.GenericAttributeValue;
import com.intellij.util.xml.GenericDomValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Nodes are WebflowElementWrapper instances, but the rows inside a node are plain Objects, so the
 * item methods dispatch with instanceof checks.
 */
public class WebflowDiagramElementManager extends AbstractDiagramElementManager<WebflowElementWrapper> {

  /**
   * The file check runs first, so an open webflow file wins over its module; null is returned when
   * neither the file nor the module qualifies.
   */
  public WebflowElementWrapper findInDataContext(final DataContext context) {
    PsiFile psiFile = CommonDataKeys.PSI_FILE.getData(context);
    // This guard is what makes the XmlFile casts below valid.
    if (JamCommonUtil.isPlainXmlFile(psiFile)) {
      WebflowDomModelManager domModelManager = WebflowDomModelManager.getInstance(psiFile.getProject());
      // A webflow file whose model comes back null is not shown as a flow and falls through to the
      // module check.
      if(domModelManager.isWebflow((XmlFile)psiFile) && domModelManager.getWebflowModel((XmlFile)psiFile)!=null) {
        return new WebflowFlowWrapper((XmlFile) psiFile);
      }
    }

    Module module = LangDataKeys.MODULE_CONTEXT.getData(context);
    if (WebflowUtil.isWebFlowAvailable(module)) {
      return new WebflowModuleWrapper(module);
    }

    return null;
  }

  /**
   * Every wrapper kind is accepted as a node, whether flow, module or DOM-backed.
   */
  public boolean isAcceptableAsNode(final Object element) {
    return element instanceof WebflowElementWrapper;
  }

  /**
   * Invalid wrappers get a placeholder so getName is never called on them.
   */
  public String getElementTitle(final WebflowElementWrapper element) {
    return element.isValid() ? element.getName() : "<invalid>";
  }

  /**
   * The order of checks matters: DOM-backed node wrappers come first, then raw DomElement rows
   * from getNodeItems, then property lines, which are returned unchanged. Anything else is shown
   * as red error text around its toString.
   */
  public SimpleColoredText getItemName(final Object element, final DiagramState presentation) {
    if (element instanceof WebflowDomElementWrapper) {
      WebflowDomElementWrapper webflowElementWrapper = (WebflowDomElementWrapper)element;
      if (!webflowElementWrapper.isValid()) {
        return WebflowDiagramPresentationConstants.INVALID_SIMPLE_COLORED_TEXT;
      }

      // Lifecycle elements get a fixed type-name label, which takes precedence over the
      // start-state styling below.
      SimpleColoredText customText = createCustomNodePresentableName(webflowElementWrapper);
      if (customText != null) {
        return customText;
      }

      // A null or FALSE user-data value both count as not-start, giving regular bold; a start
      // state is drawn link bold.
      boolean isStartAction = webflowElementWrapper.getUserData(WebflowDomElementWrapper.IS_START_STATE) == Boolean.TRUE;
      return new SimpleColoredText(
        webflowElementWrapper.getName(),
        isStartAction
        ? SimpleTextAttributes.LINK_BOLD_ATTRIBUTES
        : SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES
      );
    }
    else if (element instanceof DomElement) {
      DomElement domElement = (DomElement)element;
      String name = getDomElementPresentableName(domElement);
      return new SimpleColoredText(name, DEFAULT_TEXT_ATTR);
    }
    else if (element instanceof SimpleColoredText) {
      return (SimpleColoredText)element;
    }
    return new SimpleColoredText("???" + element + "???", SimpleTextAttributes.ERROR_ATTRIBUTES);
  }

  /**
   * Returns null for every other element kind so the caller falls back to the wrapper name.
   * On-entry, on-exit and on-render labels are plain, on-start and on-end are bold, and global
   * transitions are grayed bold.
   */
  @Nullable
  private static SimpleColoredText createCustomNodePresentableName(final WebflowDomElementWrapper wrapper) {
    DomElement domElement = wrapper.getElement();

    if (domElement instanceof OnEntry ||
        domElement instanceof OnExit ||
        domElement instanceof OnRender) {


      return new SimpleColoredText(domElement.getPresentation().getTypeName(), SimpleTextAttributes.REGULAR_ATTRIBUTES);
    }

    if (domElement instanceof OnStart || domElement instanceof OnEnd) {
      return new SimpleColoredText(domElement.getPresentation().getTypeName(), SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES);
    }

    if (domElement instanceof GlobalTransitions) {
      return new SimpleColoredText(domElement.getPresentation().getTypeName(), SimpleTextAttributes.GRAYED_BOLD_ATTRIBUTES);
    }

    return null;
  }

  @NotNull
  private static String getDomElementPresentableName(final DomElement domElement) {
    if (!domElement.isValid()) return "<invalid>";

    if (domElement instanceof If) {
      If anIf = (If)domElement;
      return StringUtil.notNullize(anIf.getTest().getRawText());
    }
    else if (domElement instanceof ExceptionHandler) {
      return StringUtil.notNullize(((ExceptionHandler)domElement).getBean().getRawText());
    }
    else if (domElement instanceof Evaluate) {
      Evaluate evaluate = (Evaluate)domElement;
      // Without a result only the expression is shown, with null becoming an empty string; with a
      // result the label reads result, operator, expression.
      if (evaluate.getResult().getStringValue() == null) return StringUtil.notNullize(evaluate.getExpression().getStringValue());
      return  getAssignmentPresentableName(evaluate.getResult(), evaluate.getExpression());
    }
    else if (domElement instanceof Set) {
      Set set = (Set)domElement;
      return  getAssignmentPresentableName(set.getName(), set.getValue());
    }
    else if (domElement instanceof Attribute) {
      Attribute attribute = (Attribute)domElement;

      // The value can come either from the value XML attribute or from a nested value element; the
      // attribute form is used whenever it exists in the XML.
      GenericDomValue valueElement = DomUtil.hasXml(attribute.getValueAttr()) ? attribute.getValueAttr() : attribute.getValue();
      return  getAssignmentPresentableName(attribute.getName(), valueElement);
    }
    else if (domElement instanceof Input) {
      Input input = (Input)domElement;
      return  getAssignmentPresentableName(input.getName(), input.getValue());
    }
    else if (domElement instanceof Output) {
      Output output = (Output)domElement;
      return  getAssignmentPresentableName(output.getName(), output.getValue());
    }

    String presentationName = domElement.getPresentation().getElementName();
    if (presentationName != null) return presentationName;

    return "<<unknown>>" + domElement.getClass();
  }

  /**
   * Builds "name", the assignment operator and "value" in that order; Evaluate passes its
   * result as the name and its expression as the value.
   */
  private static String getAssignmentPresentableName(final GenericAttributeValue name, final GenericDomValue value) {
    // Java string concatenation turns a null name or value into the text "null" rather than
    // failing.
    return name.getStringValue() + WebflowDiagramPresentationConstants.LABEL_ASSIGNMENT_OPERATOR + value.getStringValue();
  }

  /**
   * For DOM-backed wrappers the tooltip is the element's type name, or "<invalid>"; any other
   * wrapper falls back to its name.
   */
  public String getNodeTooltip(final WebflowElementWrapper element) {
    Object o = element.getElement();
    if (o instanceof DomElement) {
      DomElement domElement = (DomElement)o;

      return !domElement.isValid() ? "<invalid>" : domElement.getPresentation().getTypeName();
    }
    return element.getName();
  }

  /**
   * Rows come out in a fixed order. State-specific property lines and children come first, then
   * children from the owner interfaces: actions, sets, evaluates, exception handlers, attributes,
   * renders. The checks are independent ifs, so an element matching several types contributes rows
   * for each.
   */
  public Object[] getNodeItems(final WebflowElementWrapper parent) {
    if (!parent.isValid()) return EMPTY_ARRAY;

    Object element = parent.getElement();

    // Callers must pass a wrapper whose element is a DomElement; with assertions disabled, any
    // other element would throw at the cast on the next line.
    assert element instanceof DomElement : element;
    if (!((DomElement)element).isValid()) return EMPTY_ARRAY;

    List<Object> nodeElements = new ArrayList<Object>();

    if (element instanceof ViewState) {
      ViewState viewState = (ViewState)element;
      addPropertyLine(nodeElements, "View", viewState.getView().getStringValue());
      addPropertyLine(nodeElements, "Model", viewState.getModel().getStringValue());
      // Only the match part of secured is listed; addPropertyLine drops null or empty values, so
      // absent attributes add no row.
      addPropertyLine(nodeElements, "Secured", viewState.getSecured().getMatch().getStringValue());
      addPropertyLine(nodeElements, "Popup", viewState.getPopup().getStringValue());

      nodeElements.addAll(viewState.getVars());
    }

    if (element instanceof SubflowState) {
      SubflowState subflowState = (SubflowState)element;

      addPropertyLine(nodeElements, "Secured", subflowState.getSecured().getMatch().getStringValue());

      nodeElements.addAll(subflowState.getInputs());
      nodeElements.addAll(subflowState.getOutputs());
    }

    if (element instanceof DecisionState) {
      DecisionState decisionState = (DecisionState)element;

      addPropertyLine(nodeElements, "Secured", decisionState.getSecured().getMatch().getStringValue());

      nodeElements.addAll(decisionState.getIfs());
    }

    if (element instanceof EndState) {
      EndState endState = (EndState)element;

      addPropertyLine(nodeElements, "View", endState.getView().getStringValue());
      addPropertyLine(nodeElements, "Commit", endState.getCommit().getStringValue());

      nodeElements.addAll(endState.getOutputs());
    }

    if (element instanceof ActionsOwner) {
      ActionsOwner owner = (ActionsOwner)element;
      // Plain actions are listed before bean actions.
      nodeElements.addAll(ContainerUtil.concat(owner.getActions(), owner.getBeanActions()));
    }

    if (element instanceof SetsOwner) {
      nodeElements.addAll(((SetsOwner)element).getSets());
    }

    // SetOwner is checked separately from SetsOwner because both expose getSets.
    if (element instanceof SetOwner) {
      nodeElements.addAll(((SetOwner)element).getSets());
    }

    if (element instanceof EvaluatesOwner) {
      nodeElements.addAll(((EvaluatesOwner)element).getEvaluates());
    }

    if (element instanceof ExceptionHandlerOwner) {
      nodeElements.addAll(((ExceptionHandlerOwner)element).getExceptionHandlers());
    }

    if (element instanceof AttributesOwner) {
      nodeElements.addAll(((AttributesOwner)element).getAttributes());
    }

    if (element instanceof RendersOwner) {
      nodeElements.addAll(((RendersOwner)element).getRenders());
    }

    return ArrayUtil.toObjectArray(nodeElements);
  }

  /**
   * Property lines get a zero-size empty icon. A DOM row whose presentation has no icon gets a
   * 16-pixel empty icon, and invalid DOM rows get the error icon.
   */
  public Icon getItemIcon(final Object element, final DiagramState presentation) {
    if (element instanceof SimpleColoredText) {
      return EmptyIcon.ICON_0;
    }

    if (element instanceof DomElement) {
      DomElement domElement = (DomElement)element;
      if (!domElement.isValid()) {
        return AllIcons.Nodes.ErrorIntroduction;
      }

      Icon icon = domElement.getPresentation().getIcon();
      return icon != null ? icon : EmptyIcon.ICON_16;
    }
    return super.getItemIcon(element, presentation);
  }

  /**
   * An invalid DOM row shows the invalid text in place of a type. A Var shows its resolved
   * PsiType's presentable text, while Input, Evaluate and Attribute show the simple name of their
   * class attribute. A null result leaves the type text empty; all other rows go to the
   * superclass.
   */
  public SimpleColoredText getItemType(final Object element) {
    if (element instanceof DomElement && !((DomElement)element).isValid()) {
      return WebflowDiagramPresentationConstants.INVALID_SIMPLE_COLORED_TEXT;
    }

    if (element instanceof Var) {
      PsiType psiType = ((Var)element).getClazz().getValue();
      if (psiType == null) {
        return null;
      }
      return new SimpleColoredText(psiType.getPresentableText(), DEFAULT_TEXT_ATTR);
    }

    if (element instanceof Input) {
      return createPsiClassPresentableType(((Input) element).getType());
    }

    if (element instanceof Evaluate) {
      return createPsiClassPresentableType(((Evaluate) element).getResultType());
    }

    if (element instanceof Attribute) {
      return createPsiClassPresentableType(((Attribute) element).getType());
    }

    return super.getItemType(element);
  }

  /**
   * Only the root element's name is used; the additional elements and the state do not affect the
   * title.
   */
  public String getEditorTitle(final WebflowElementWrapper element,
                               final DiagramState presentation,
                               final Collection<WebflowElementWrapper> additionalElements) {
    return element.getName();
  }

  @Nullable
  private static SimpleColoredText createPsiClassPresentableType(final GenericAttributeValue<PsiClass> clazzAttribute) {
    PsiClass value = clazzAttribute.getValue();
    if (value == null || value.getName() == null) return null;

    return new SimpleColoredText(value.getName(), DEFAULT_TEXT_ATTR);
  }

  /**
   * Example: "View" with "home" adds one row reading "View: " in grayed small text followed by
   * "home" in default attributes; a null or "" value adds nothing.
   */
  private static void addPropertyLine(final List<Object> nodeElements, @NotNull final String propertyName, @Nullable final String propertyValue) {
    if (propertyValue == null || propertyValue.isEmpty()) return;

    SimpleColoredText text = new SimpleColoredText(propertyName + ": ", SimpleTextAttributes.GRAYED_SMALL_ATTRIBUTES);
    text.append(propertyValue, DEFAULT_TEXT_ATTR);
    nodeElements.add(text);
  }
}
