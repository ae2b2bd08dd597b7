package com.intellij.database.dialects.cassandra.generator.producers

import com.intellij.database.dialects.cassandra.model.CassSchema

/** The keyspace options, in the order they are written. */
internal val schemaOptions = listOf<CassElementOption<CassSchema>>(
  CassElementOption("replication", null, { it.replication }),
  CassElementOption("durable_writes", true, { it.durableWrites }),
)
