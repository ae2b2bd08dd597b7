package com.intellij.database.scripting;

import com.intellij.database.model.basic.BasicElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A node of a scenario: a producer with the effects it brings about and what it needs done before.
 * Operations nested in another one are carried out by it; only the root's children are generated
 * on their own.
 */
public class Operation {
  private final Producer myProducer;
  private Operation myParent;
  private final List<Operation> myChildren = new ArrayList<>();
  private final List<Effect> myEffects = new ArrayList<>();
  private final List<Requirement> myRequirements = new ArrayList<>();

  /** The generator of the scenario this is the root of. */
  private final AbstractCodeGenerator myGenerator;

  /** The root of a scenario. */
  Operation(@NotNull AbstractCodeGenerator generator) {
    myProducer = null;
    myGenerator = generator;
  }

  public Operation(@NotNull Producer producer) {
    myProducer = producer;
    myGenerator = null;
    producer.setScenarioOperation(this);
  }

  public Producer getProducer() {
    return myProducer;
  }

  @Nullable
  public OperationType getType() {
    return myProducer == null ? null : myProducer.getType();
  }

  @Nullable
  public BasicElement getElement() {
    return myProducer instanceof ElementProducer ? ((ElementProducer<?>)myProducer).getElement() : null;
  }

  /** The generator of the scenario the operation is in. */
  @Nullable
  public AbstractCodeGenerator getGenerator() {
    Operation op = this;
    while (op.myParent != null) op = op.myParent;
    return op.myGenerator;
  }

  @Nullable
  public Operation getParent() {
    return myParent;
  }

  /** Moves the operation under the given parent; null takes it out of the scenario. */
  public void setParent(@Nullable Operation parent) {
    if (myParent == parent) return;
    if (myParent != null) myParent.myChildren.remove(this);
    myParent = parent;
    if (parent != null) parent.myChildren.add(this);
  }

  @NotNull
  public List<Operation> getChildren() {
    return Collections.unmodifiableList(myChildren);
  }

  public void requires(@NotNull Requirement requirement) {
    myRequirements.add(requirement);
  }

  public void provides(@NotNull Effect... effects) {
    Collections.addAll(myEffects, effects);
  }

  @NotNull
  public List<Effect> getEffects() {
    return myEffects;
  }

  @NotNull
  public List<Requirement> getRequirements() {
    return myRequirements;
  }

  @Override
  public String toString() {
    return myProducer == null ? "root" : myProducer.toString();
  }
}
