/*
 * A union of signatures that keeps its members in order. The constructor stores the list as given.
 * The static of factories normalize it: they take the members of any union argument in its place,
 * drop repeats by equals and return a lone member by itself. Members are serialized through the
 * shared tagged format, so each member carries its own tag. apply goes through the constructor, so
 * its result is not normalized.
 */
package com.intellij.lang.ruby.rbs.psi.data;

import com.intellij.lang.ruby.rbs.psi.tree.RbsSerializationUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * {@code A | B | ...}.
 */
public final class RbsUnionTypeSignature implements RbsTypeSignature {
  /**
   * Must match the union cases in both switches of the serialization helper.
   */
  static final int TAG = 15;

  static final @NotNull RbsTypeSignature.Serializer<RbsUnionTypeSignature> SERIALIZER =
    (signature, dataStream) -> RbsSerializationUtil.serializeList(signature.myTypeSignatures, dataStream,
                                                                   RbsTypeSignatureSerializationUtil::serialize);

  static final @NotNull RbsTypeSignature.Deserializer<RbsUnionTypeSignature> DESERIALIZER =
    dataStream -> new RbsUnionTypeSignature(RbsSerializationUtil.deserializeList(dataStream, RbsTypeSignatureSerializationUtil::deserialize));

  private final @NotNull List<RbsTypeSignature> myTypeSignatures;

  public RbsUnionTypeSignature(@NotNull List<? extends RbsTypeSignature> typeSignatures) {
    // List.copyOf makes an unmodifiable copy and rejects null elements. Nothing is flattened or
    // removed here, so a list of one member or with repeats is kept as it is.
    myTypeSignatures = List.copyOf(typeSignatures);
  }

  /**
   * The union of both: nested unions are flattened and repeated members dropped; when one member
   * is left, it is returned itself.
   */
  public static @NotNull RbsTypeSignature of(@NotNull RbsTypeSignature first, @NotNull RbsTypeSignature second) {
    // orElseThrow can't fail here: two inputs always leave at least one member.
    return of(List.of(first, second)).orElseThrow();
  }

  /**
   * Empty for an empty list, the only member for a list of one (after flattening nested unions and
   * dropping repeats), a union otherwise.
   */
  public static @NotNull Optional<RbsTypeSignature> of(@NotNull List<? extends RbsTypeSignature> typeSignatures) {
    // The LinkedHashSet keeps the order of first sight and drops repeats. For example, [A, A | B,
    // C] gives members A, B, C and so A | B | C, while [A, A] gives A itself. Only direct union
    // arguments are opened, one level deep.
    Set<RbsTypeSignature> members = new LinkedHashSet<>();
    for (RbsTypeSignature signature : typeSignatures) {
      if (signature instanceof RbsUnionTypeSignature union) {
        members.addAll(union.myTypeSignatures);
      }
      else {
        members.add(signature);
      }
    }
    if (members.isEmpty()) return Optional.empty();
    if (members.size() == 1) return Optional.of(members.iterator().next());
    return Optional.of(new RbsUnionTypeSignature(List.copyOf(members)));
  }

  public @NotNull List<RbsTypeSignature> getTypeSignatures() {
    return myTypeSignatures;
  }

  @Override
  public void accept(@NotNull RbsTypeSignatureVisitor visitor) {
    visitor.visitUnionTypeSignature(this);
  }

  @Override
  public @NotNull RbsUnionTypeSignature apply(@NotNull Function<RbsTypeSignature, RbsTypeSignature> fun) {
    // The function is applied to each member, not to the union itself. The result is always a new
    // union, even if members become unions or equal to each other.
    return new RbsUnionTypeSignature(ContainerUtil.map(myTypeSignatures, it -> it.apply(fun)));
  }

  @Override
  public int getTag() {
    return TAG;
  }

  @Override
  public boolean equals(@Nullable Object obj) {
    // List equality, so order matters: A | B is not equal to B | A.
    return this == obj || obj instanceof RbsUnionTypeSignature that && myTypeSignatures.equals(that.myTypeSignatures);
  }

  @Override
  public int hashCode() {
    return myTypeSignatures.hashCode();
  }

  @Override
  public @NotNull String toString() {
    // Members are joined by " | ", and unions, intersections and procs among them are wrapped in
    // parentheses.
    return myTypeSignatures.stream().map(RbsTypeSignatureSerializationUtil::toMemberString).collect(Collectors.joining(" | "));
  }
}
