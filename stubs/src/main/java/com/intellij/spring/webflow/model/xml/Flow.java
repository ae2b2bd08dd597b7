// Stand-in for the host: the Spring Web Flow plug-in's DOM of a flow's <Flow> element.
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

  @Nullable Identified determineStartState();

  @NotNull GlobalTransitions getGlobalTransitions();

  @NotNull OnStart getOnStart();

  @NotNull OnEnd getOnEnd();

  /** The flows this flow inherits from, transitively. */
  @NotNull List<Flow> getAllParentFlows();

  /** This flow's parent flows and the flows related to them. */
  @NotNull List<Flow> getAllRelatedFlows();
}
