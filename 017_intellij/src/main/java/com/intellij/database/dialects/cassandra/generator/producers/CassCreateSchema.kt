/*
 * Produces the script that creates a Cassandra keyspace for a schema element: create keyspace with
 * an if-not-exists part and the qualified name, then each keyspace option appended through
 * cassOptions; comments are unsupported.
 */
package com.intellij.database.dialects.cassandra.generator.producers

import com.intellij.database.dialects.base.generator.ScriptingContext
import com.intellij.database.dialects.base.generator.UNSUPPORTED
import com.intellij.database.dialects.base.generator.producers.CreateSchema
import com.intellij.database.dialects.base.generator.producers.ifNotExists
import com.intellij.database.dialects.cassandra.model.CassSchema
import com.intellij.database.script.generator.ScriptingCapabilities

internal class CassCreateSchema(context: ScriptingContext, element: CassSchema) : CreateSchema<CassSchema>(context, element) {
  override fun canComment(): ScriptingCapabilities.VersionedCapability<Boolean> = UNSUPPORTED

  override fun produceCreate() = newCoding {
    +"create keyspace" + ifNotExists() + fqName()
    cassOptions(schemaOptions, element)
  }
}
