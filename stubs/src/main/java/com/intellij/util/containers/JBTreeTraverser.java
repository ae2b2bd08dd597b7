// Stand-in for the host: walks a tree from its roots, children given by a function.
package com.intellij.util.containers;

import com.intellij.openapi.util.Condition;
import com.intellij.util.Function;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Unlike the host's traverser, traverse and the filters built on it collect the whole walk into a
 * list when called, by recursion instead of an explicit stack, so a very deep tree can overflow
 * the call stack.
 */
public class JBTreeTraverser<T> implements Iterable<T> {
  private final Function<? super T, ? extends Iterable<? extends T>> myChildren;
  private final Iterable<? extends T> myRoots;
  private final Condition<? super T> myExpandAndSkip;
  private final Condition<? super T> myExpand;
  private boolean myUnique;

  private JBTreeTraverser(@NotNull Function<? super T, ? extends Iterable<? extends T>> children,
                          @NotNull Iterable<? extends T> roots, @Nullable Condition<? super T> expandAndSkip) {
    this(children, roots, expandAndSkip, null);
  }

  protected JBTreeTraverser(@NotNull Function<? super T, ? extends Iterable<? extends T>> children,
                            @NotNull Iterable<? extends T> roots, @Nullable Condition<? super T> expandAndSkip,
                            @Nullable Condition<? super T> expand) {
    myChildren = children;
    myRoots = roots;
    myExpandAndSkip = expandAndSkip;
    myExpand = expand;
  }

  public JBTreeTraverser(@NotNull Function<? super T, ? extends Iterable<? extends T>> children) {
    this(children, Collections.emptyList(), null, null);
  }

  /** Pre-order walk that asks for a node's children only once the node has been given out and the next one is wanted. */
  public @NotNull JBIterable<T> preOrderDfsTraversal() {
    // This walk and postOrderDfsTraversal ignore expand, expandAndSkip and unique, which the host
    // applies to every traversal.
    return JBIterable.from(() -> new java.util.Iterator<T>() {
      private final java.util.ArrayDeque<T> myStack = new java.util.ArrayDeque<>(reversed(myRoots));
      private T myUnexpanded;

      @Override
      public boolean hasNext() {
        if (myUnexpanded != null) {
          Iterable<? extends T> children = myChildren.fun(myUnexpanded);
          myUnexpanded = null;
          if (children != null) for (T child : reversed(children)) myStack.push(child);
        }
        return !myStack.isEmpty();
      }

      @Override
      public T next() {
        if (!hasNext()) throw new java.util.NoSuchElementException();
        myUnexpanded = myStack.pop();
        return myUnexpanded;
      }
    });
  }

  /** Post-order walk: every node after all its children. */
  public @NotNull JBIterable<T> postOrderDfsTraversal() {
    List<T> result = new ArrayList<>();
    for (T root : myRoots) walkPostOrder(root, result);
    return JBIterable.from(result);
  }

  private void walkPostOrder(T node, List<T> result) {
    Iterable<? extends T> children = myChildren.fun(node);
    if (children != null) for (T child : children) walkPostOrder(child, result);
    result.add(node);
  }

  private static <T> List<T> reversed(Iterable<? extends T> items) {
    List<T> list = new ArrayList<>();
    for (T item : items) list.add(0, item);
    return list;
  }

  public static <T> @NotNull JBTreeTraverser<T> from(@NotNull Function<? super T, ? extends Iterable<? extends T>> children) {
    return new JBTreeTraverser<>(children, Collections.emptyList(), null);
  }

  public @NotNull JBTreeTraverser<T> withRoots(@Nullable Iterable<? extends T> roots) {
    return new JBTreeTraverser<>(myChildren, roots == null ? Collections.emptyList() : roots, myExpandAndSkip, myExpand);
  }

  public @NotNull JBTreeTraverser<T> withRoot(@Nullable T root) {
    return withRoots(root == null ? Collections.emptyList() : Collections.singletonList(root));
  }

  /** Nodes the condition accepts are not given out, but their children are walked; the others are given out and not walked into. */
  public @NotNull JBTreeTraverser<T> expandAndSkip(@NotNull Condition<? super T> condition) {
    return new JBTreeTraverser<>(myChildren, myRoots, condition, myExpand);
  }

  /** Only the children of nodes the condition accepts are walked; every node reached is given out. */
  public @NotNull JBTreeTraverser<T> expand(@NotNull Condition<? super T> condition) {
    return new JBTreeTraverser<>(myChildren, myRoots, myExpandAndSkip, condition);
  }

  public @NotNull JBIterable<T> filter(@NotNull Condition<? super T> condition) {
    return traverse().filter(condition);
  }

  @Override
  public @NotNull java.util.Iterator<T> iterator() {
    return traverse().iterator();
  }

  /** A node reached by several paths is given out once. */
  public @NotNull JBTreeTraverser<T> unique() {
    JBTreeTraverser<T> copy = new JBTreeTraverser<>(myChildren, myRoots, myExpandAndSkip, myExpand);
    copy.myUnique = true;
    return copy;
  }

  /** Walk in the given order: PLAIN_BFS level by level; any other order is the pre-order walk. */
  public @NotNull JBIterable<T> traverse(@NotNull TreeTraversal traversal) {
    // Orders other than PLAIN_BFS fall back to pre-order, unlike the host; this breadth-first walk
    // also ignores expand and expandAndSkip.
    if (traversal != TreeTraversal.PLAIN_BFS) return traverse();
    List<T> result = new ArrayList<>();
    java.util.Set<T> seen = new java.util.HashSet<>();
    java.util.ArrayDeque<T> queue = new java.util.ArrayDeque<>();
    for (T root : myRoots) queue.add(root);
    while (!queue.isEmpty()) {
      T node = queue.poll();
      if (myUnique && !seen.add(node)) continue;
      result.add(node);
      Iterable<? extends T> children = myChildren.fun(node);
      if (children != null) for (T child : children) queue.add(child);
    }
    return JBIterable.from(result);
  }

  /** Pre-order walk. */
  public @NotNull JBIterable<T> traverse() {
    List<T> result = new ArrayList<>();
    // The pre-order walk never checks myUnique, so unique has no effect here, unlike the host.
    for (T root : myRoots) walk(root, result);
    return JBIterable.from(result);
  }

  public <C> @NotNull JBIterable<C> filter(@NotNull Class<C> type) {
    return traverse().filter(type);
  }

  private void walk(T node, List<T> result) {
    if (myExpandAndSkip != null && !myExpandAndSkip.value(node)) {
      result.add(node);
      return;
    }
    if (myExpandAndSkip == null) result.add(node);
    if (myExpand != null && !myExpand.value(node)) return;
    Iterable<? extends T> children = myChildren.fun(node);
    if (children != null) for (T child : children) walk(child, result);
  }
}
