/*
 * Picks the concrete type implementation from a type's flags value by testing in a fixed order.
 * Literal and union kinds match on any shared bit, several kinds require exact equality, and
 * instantiable kinds match on a shared bit. Object types are split further by their own
 * objectFlags.
 */
package com.intellij.lang.typescript.tsc.gen

import java.util.EnumMap

object TypeObjectFactory : TscObjectFactory<TypeObjectProperty>(TypeObjectProperty::class) {
  override fun createObject(data: EnumMap<TypeObjectProperty, Any?>): TscObject<TypeObjectProperty> {
    // flags is required here: a missing or non-Int value fails the cast.
    val flags = data[TypeObjectProperty.flags] as Int
    return when {
      // The order matters, because a flags value with bits from several checks takes the first
      // branch that matches.
      flags intersects TypeFlagsValues.stringLiteral -> StringLiteralTypeImpl(data)
      flags intersects TypeFlagsValues.numberLiteral -> NumberLiteralTypeImpl(data)
      flags intersects TypeFlagsValues.bigIntLiteral -> BigIntLiteralTypeImpl(data)
      flags intersects TypeFlagsValues.union -> UnionTypeImpl(data)
      flags == TypeFlagsValues.intersection -> IntersectionTypeImpl(data)
      flags == TypeFlagsValues.uniqueESSymbol -> UniqueESSymbolTypeImpl(data)
      flags == TypeFlagsValues.substitution -> SubstitutionTypeImpl(data)
      flags == TypeFlagsValues.conditional -> ConditionalTypeImpl(data)
      flags == TypeFlagsValues.templateLiteral -> TemplateLiteralTypeImpl(data)
      flags intersects TypeFlagsValues.instantiable -> InstantiableTypeImpl(data)
      flags == TypeFlagsValues.nonPrimitive -> IntrinsicTypeImpl(data)
      flags == TypeFlagsValues.`object` -> {
        val objectFlags = data[TypeObjectProperty.objectFlags] as Int

        when {
          objectFlags intersects ObjectFlagsValues.anonymous-> AnonymousTypeImpl(data)
          objectFlags intersects ObjectFlagsValues.freshLiteral -> FreshObjectLiteralTypeImpl(data)
          else -> {
            // For other object types, the target is inspected through its builder's data map; a
            // tuple bit in the target's objectFlags makes this a tuple reference.
            val target = ((data[TypeObjectProperty.target] as? TscObjectBuilder<*>)?.data)
            val targetObjectFlags = target?.get(TypeObjectProperty.objectFlags)
            when {
              (targetObjectFlags is Int) && targetObjectFlags.intersects(ObjectFlagsValues.tuple) ->
                TupleTypeReferenceImpl(data)
              else -> TypeImpl(data)
            }
          }
        }
      }
      else -> TypeImpl(data)
    }
  }
}
