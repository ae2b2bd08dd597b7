/*
 * Turns JSON objects from the TypeScript compiler service into builders and registers each one
 * under its sequential ideObjectId, so that later ideObjectIdRef entries resolve to the same
 * builder. The ideObjectType field selects either a MapObjectBuilder or a TscObjectBuilder over a
 * matching factory. Unknown types get no builder but still take their id slot. Property values
 * pass through DefaultTscElementDeserializer with the same id list, so nested objects are
 * registered in document order. Results without a builder come back as Unit.
 */
package com.intellij.lang.typescript.tsc.gen

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.intellij.lang.typescript.tsc.TypeScriptCompilerServiceStatisticsCollector
import com.intellij.openapi.components.service

object TscObjectDeserializer : TscElementDeserializer<Any> {
  private fun createBuilder(
    data: JsonObject,
    idToObject: MutableList<ObjectBuilder<*, *>?>,
  ): ObjectBuilder<*, *>? {
    return when (val objectType = data["ideObjectType"]?.asString) {
      "Map" -> {
        val builder = MapObjectBuilder()
        saveProperties(builder, data, idToObject)
        builder
      }
      else -> {
        val objectFactory: TscObjectFactory<*>? = when {
          (objectType == "SymbolObject") -> SymbolObjectFactory
          (objectType == "SignatureObject") -> SignatureObjectFactory
          (objectType == "PrivateIdentifierObject" ||
           objectType == "NodeObject" ||
           objectType == "IdentifierObject" ||
           objectType == "TokenObject" ||
           objectType == "SourceFileObject") -> NodeObjectFactory
          objectType == "TypeObject" -> TypeObjectFactory
          objectType == "SymbolLinks" -> SymbolLinksObjectFactory
          // An object with no recognized type but with both negative and base10Value fields is
          // treated as a pseudo big int.
          data.has("negative") && data.has("base10Value") -> PseudoBigIntPropertyFactory
          else -> {
            // Only typed objects carrying some ide-prefixed key are reported as unknown classes.
            if (
              objectType != null &&
              data.keySet().any { it.startsWith("ide") }
            ) {
              service<TypeScriptCompilerServiceStatisticsCollector>().unknownClassReceived(objectType)
            }
            null
          }
        }
        // an unknown object still takes its id slot so that later references stay aligned
        val builder = objectFactory?.let { TscObjectBuilder(it) }
        saveProperties(builder, data, idToObject)
        builder
      }
    }
  }

  private fun <K> saveProperties(
    builder: ObjectBuilder<K, *>?,
    data: JsonObject,
    idToObject: MutableList<ObjectBuilder<*, *>?>,
  ) {
    // Ids must arrive as 0, 1, 2 and so on: with three entries already registered, the next object
    // must carry id 3, or references would resolve to the wrong slot.
    val objectId = ((data["ideObjectId"] as JsonPrimitive).asInt)
    if (objectId != idToObject.size) throw RuntimeException("Wrong order")
    // The object is registered before its properties are read, so a nested property can refer back
    // to it.
    idToObject.add(builder)
    data.entrySet().forEach { (key, value) ->
      when (key) {
        "ideObjectId", "ideObjectType", "ideTypeCheckerId" -> {
          return@forEach
        }
      }
      // Values for keys the builder does not recognize are still deserialized, so nested objects
      // keep their ids, but the values are then dropped.
      val propertyKey = builder?.getPropertyByKey(key)
      val propertyValue = DefaultTscElementDeserializer.deserialize(value, idToObject)
      if (builder != null && propertyKey != null && propertyValue != null) {
        @Suppress("UNCHECKED_CAST")
        (builder.mutableMap as MutableMap<K, Any>)[propertyKey] = propertyValue
      }
    }
  }

  override fun deserialize(data: JsonElement, idToObject: MutableList<ObjectBuilder<*, *>?>): Any {
    return when {
      data is JsonObject -> {
        when {
          data.has("ideObjectIdRef") -> {
            val ideObjectIdRef = data["ideObjectIdRef"] as JsonPrimitive
            // A reference to a slot holding null, from an unknown type, yields Unit.
            idToObject[ideObjectIdRef.asInt] ?: Unit
          }
          else -> createBuilder(data, idToObject) ?: Unit
        }
      }
      else -> {
        // Non-object elements are deserialized for their side effects on the id list, but Unit is
        // returned.
        DefaultTscElementDeserializer.deserialize(data, idToObject)
        Unit
      }
    }
  }
}
