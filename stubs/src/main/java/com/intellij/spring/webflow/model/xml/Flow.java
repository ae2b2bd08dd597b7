// Stand-in for the host: the Spring Web Flow plug-in's DOM of a flow's <Flow> element (and how it finds its start state).
package com.intellij.spring.webflow.model.xml;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiType;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.GenericAttributeValue;
import com.intellij.util.xml.GenericDomValue;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public interface Flow extends DomElement {
  @NotNull List<ActionState> getActionStates();

  @NotNull List<ViewState> getViewStates();

  @NotNull List<DecisionState> getDecisionStates();

  @NotNull List<EndState> getEndStates();

  @NotNull List<SubflowState> getSubflowStates();

  @NotNull StartState getStartState();

  /** The state the flow's start-state attribute names, else its first state (by the id of its tag). */
  default @Nullable Identified determineStartState() {
    com.intellij.psi.xml.XmlTag flow = getXmlTag();
    String start = flow == null ? null : flow.getAttributeValue("start-state");
    for (com.intellij.psi.xml.XmlTag tag : flow == null || start != null ? com.intellij.psi.xml.XmlTag.EMPTY : flow.getSubTags()) {
      if (tag.getName().endsWith("-state")) {
        start = tag.getAttributeValue("id");
        break;
      }
    }
    for (List<? extends Identified> states : List.of(getActionStates(), getViewStates(), getDecisionStates(), getEndStates(), getSubflowStates())) {
      for (Identified state : states) {
        if (start != null && state.getXmlTag() != null && start.equals(state.getXmlTag().getAttributeValue("id"))) return state;
      }
    }
    return null;
  }

  @NotNull GlobalTransitions getGlobalTransitions();

  @NotNull OnStart getOnStart();

  @NotNull OnEnd getOnEnd();

  /** The flows this flow inherits from, transitively. */
  @NotNull List<Flow> getAllParentFlows();

  /** This flow's parent flows and the flows related to them. */
  @NotNull List<Flow> getAllRelatedFlows();
}
