/*
 * Represents a qualified Ruby name as an immutable list of string components, with the empty-list
 * instance INVALID as a sentinel that most operations propagate. A component may itself contain
 * "::" or begin with "::", which marks it as absolute. When a name is printed with join,
 * everything before the last absolute component is dropped. normalize and split rebuild a name
 * from that joined string, and relativize/removePrefix strip an enclosing nesting. Binary forms
 * for DataInput/DataOutput and for stub streams store a component count followed by the
 * components.
 */
package com.intellij.lang.ruby.rbs.util;

import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.fqn.FQN;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.classes.RObjectClass;
import org.jetbrains.plugins.ruby.ruby.lang.psi.methodCall.AnonymousDefiningCallType;

/**
 * Not every operation here preserves normalization of FQN strings.
 */
public final class Fqn {
  /**
   * Several methods compare against this instance with ==, so any other empty Fqn would not be
   * treated as invalid by them.
   */
  public static final Fqn INVALID = new Fqn(Collections.emptyList());

  private final List<@NlsSafe String> myComponents;

  private Fqn(@NotNull List<@NlsSafe String> components) {
    // The copy is unmodifiable, so instances can share component lists safely.
    myComponents = List.copyOf(components);
  }

  public static @NotNull Fqn of(@NlsSafe @Nullable String first,
                                @NlsSafe @Nullable String @Nullable ... rest) {
    // Null or empty components make the whole name INVALID instead of throwing.
    if (first == null || rest == null || ArrayUtil.contains(null, rest)) {
      return INVALID;
    }
    if (first.isEmpty() || ArrayUtil.contains("", rest)) {
      return INVALID;
    }
    return new Fqn(List.of(ArrayUtil.prepend(first, rest)));
  }

  public static @NotNull Fqn of(@NotNull List<@NlsSafe String> components) {
    if (components.isEmpty()) {
      return INVALID;
    }
    // Elements are not checked here, unlike the varargs overload.
    return new Fqn(components);
  }

  public static @NotNull Fqn of(@NotNull FQN other) {
    return of(other, null);
  }

  public static @NotNull Fqn of(@NotNull FQN other, @Nullable PsiElement invocationPoint) {
    if (AnonymousDefiningCallType.isAnonymousFQN(other) || invocationPoint instanceof PsiFile) {
      // anonymous FQNs and file-level invocation points have no valid Fqn
      return INVALID;
    }
    else {
      return of(RObjectClass.makeNonSingletonClassFqn(other).getFullPath());
    }
  }

  public boolean isEquivalentTo(@NotNull Fqn other) {
    // Plain equals compares components one by one, so ["A::B"] and ["A", "B"] differ; both
    // normalize to ["A::B"], so this method treats them as equal.
    return this == other || this.normalize().equals(other.normalize());
  }

  public boolean isEquivalentTo(@NotNull String other) {
    return this.join(true).equals(other);
  }

  public @NlsSafe @NotNull String getName() {
    return getName(false);
  }

  public @NlsSafe @NotNull String getName(boolean normalize) {
    if (this == INVALID) {
      throw new UnsupportedOperationException();
    }
    // The last component is returned as stored, so it may still contain "::".
    @NlsSafe String name = ContainerUtil.getLastItem(myComponents);
    return normalize ? StringUtil.trimStart(name, "::") : name;
  }

  /**
   * @return true if any component is an absolute path
   */
  public boolean isTopLevel() {
    return ContainerUtil.indexOf(myComponents, component -> component.startsWith("::")) >= 0;
  }

  public @NotNull Fqn getParent() {
    if (myComponents.size() <= 1) {
      return INVALID;
    }
    // A one-component name has no parent, so the loop in getSortedRelativeQualifiedNames
    // eventually reaches INVALID.
    return new Fqn(ContainerUtil.getFirstItems(myComponents, myComponents.size() - 1));
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    Fqn fqn = (Fqn)o;
    return myComponents.equals(fqn.myComponents);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myComponents);
  }

  public @NlsSafe @NotNull String join() {
    return join(false);
  }

  public @NlsSafe @NotNull String join(boolean normalize) {
    // For ["A", "::B", "C"] the last absolute index is 1, giving "::B::C", or "B::C" when
    // normalized; with no absolute component, -1 is clamped to 0.
    int firstSignificant = ContainerUtil.lastIndexOf(myComponents, component -> component.startsWith("::"));
    String fqnString = String.join("::", myComponents.subList(Math.max(0, firstSignificant), myComponents.size()));
    return normalize ? StringUtil.trimStart(fqnString, "::") : fqnString;
  }

  public @NotNull Fqn normalize() {
    if (this == INVALID) {
      return this;
    }
    // A single relative component is already normal; every other name collapses to one joined
    // component, e.g. ["A", "B"] becomes ["A::B"].
    if (myComponents.size() == 1 && !myComponents.get(0).startsWith("::")) {
      return this;
    }
    return of(join(true));
  }

  public @NotNull Fqn split() {
    // Breaks the joined string at each "::" into single names, e.g. ["A::B", "C"] becomes ["A",
    // "B", "C"].
    return this == INVALID ? INVALID : of(List.of(join(true).split("::")));
  }

  public @NotNull Fqn relativize(@NotNull Fqn nesting) {
    if (nesting == INVALID) return this;

    Fqn withoutPrefix = removePrefix(nesting);
    // If the nesting matched no prefix, the search is retried with the nesting's parent; it ends
    // once the parent is INVALID, which returns this unchanged.
    return withoutPrefix.isEquivalentTo(this) ? relativize(nesting.getParent()) : withoutPrefix;
  }

  public @NotNull Fqn removePrefix(@NotNull Fqn prefix) {
    // Stopping before size means a prefix equal to the whole name is never removed; for [A, B, C]
    // with prefix [A], i = 1 matches and [B, C] is returned.
    for (int i = 0; i < myComponents.size(); i++) {
      if (of(myComponents.subList(0, i)).isEquivalentTo(prefix)) {
        return of(myComponents.subList(i, myComponents.size()));
      }
    }
    return this;
  }

  public @NlsSafe @NotNull String getShortestRelativeQualifiedName(@NotNull Fqn nesting) {
    // Splitting first lets prefixes match name by name even when components hold "::".
    return split().relativize(nesting).join();
  }

  public @NotNull List<String> getSortedRelativeQualifiedNames(@NotNull Fqn nesting) {
    @NlsSafe
    String canonicalFqn = join();
    if (isTopLevel()) {
      return List.of(canonicalFqn);
    }

    // Both the plain and the "::"-rooted spellings are always included for names that are not top
    // level.
    Set<String> result = ContainerUtil.newHashSet(canonicalFqn, "::" + canonicalFqn);
    Fqn currentNesting = nesting;
    // Stops at the first repeated name; once the nesting reaches INVALID, the result is the full
    // name, which is already in the set.
    while (result.add(getShortestRelativeQualifiedName(currentNesting))) {
      currentNesting = currentNesting.getParent();
    }

    // Shortest first; names of equal length keep no defined order, since they come from a hash
    // set.
    return ContainerUtil.sorted(result, Comparator.comparingInt(String::length));
  }

  @Override
  public @NotNull String toString() {
    return join();
  }

  public static @NotNull Fqn concat(@NotNull Fqn first,
                                    @Nullable String second,
                                    @Nullable String @Nullable ... rest) {
    if (first == INVALID || second == null || rest == null || ArrayUtil.contains(null, rest)) {
      return INVALID;
    }

    List<Fqn> list = new ArrayList<>();
    list.add(first);
    // An empty string yields INVALID here, so concat(list) then returns INVALID.
    list.add(Fqn.of(second));
    list.addAll(ContainerUtil.map(rest, Fqn::of));

    return concat(list);
  }

  public static @NotNull Fqn concat(@NotNull Fqn first,
                                    @NotNull Fqn second,
                                    @NotNull Fqn @NotNull ... rest) {
    return concat(ContainerUtil.prepend(List.of(rest), first, second));
  }

  public static @NotNull Fqn concat(@NotNull List<Fqn> fqns) {
    if (fqns.isEmpty() || fqns.contains(INVALID)) {
      return INVALID;
    }
    // Components are appended in argument order without normalizing, so absolute parts keep their
    // meaning for join.
    return new Fqn(ContainerUtil.flatMap(fqns, fqn -> fqn.myComponents));
  }

  public static @NotNull Fqn deserialize(@NotNull DataInput input) throws IOException {
    int count = input.readInt();
    if (count == 0) {
      // Returning the shared INVALID, not a new empty Fqn, keeps the == checks working after a
      // round trip, since serialize writes 0 for it.
      return INVALID;
    }
    List<@NlsSafe String> elements = new ArrayList<>();
    for (int i = 0; i < count; i++) {
      elements.add(input.readUTF());
    }
    return new Fqn(elements);
  }

  public static @NotNull Fqn deserialize(@NotNull StubInputStream input) throws IOException {
    int count = input.readVarInt();
    if (count == 0) {
      return INVALID;
    }
    List<@NlsSafe String> elements = new ArrayList<>(count);
    for (int i = 0; i < count; i++) {
      // readNameString pairs with writeName in the stub serializer, so both methods must change
      // together.
      elements.add(input.readNameString());
    }
    return new Fqn(elements);
  }

  public static void serialize(@NotNull Fqn fqn, @NotNull DataOutput output) throws IOException {
    output.writeInt(fqn.myComponents.size());
    for (@NlsSafe String name : fqn.myComponents) {
      output.writeUTF(name);
    }
  }

  public static void serialize(@NotNull Fqn fqn, @NotNull StubOutputStream output) throws IOException {
    output.writeVarInt(fqn.myComponents.size());
    for (@NlsSafe String name : fqn.myComponents) {
      output.writeName(name);
    }
  }
}
