/*
 * Writes create user for roles that can log in and create role otherwise, followed by one indented
 * line for each attribute that is switched on, plus noinherit when inheritance is off.
 */
package com.intellij.database.scripting.postgres

import com.intellij.database.model.postgres.PostgresRole

private class CreateRoleBlock(private val generator: PgCreatingGenerator, private val role: PostgresRole) : Runnable {
  override fun run() {
    val ddl = "create " + (if (role.isCanLogin) "user" else "role") + " ${generator.getScr(role.name)}"
    generator.builder.append(ddl)
    generator.builder.indent {
      if (role.isSuperRole) generator.builder.append("superuser")
      if (role.isCreateDb) generator.builder.append("createdb")
      if (role.isCreateRole) generator.builder.append("createrole")
      if (!role.isInherit) generator.builder.append("noinherit")

      if (role.isReplication) generator.builder.append("replication")
      if (role.isBypassRls) generator.builder.append("bypassrls")
      // A negative limit writes nothing, while 0 writes connection limit 0.
      if (role.connectionLimit >= 0L) generator.builder.append("connection limit ${role.connectionLimit}")

      val validUntil = role.validUntil
      if (validUntil != null) {
        // The validUntil value is rendered through getSqlString before it is appended.
        generator.builder.append("valid until ${generator.getSqlString(validUntil)}")
      }
    }
  }
}
