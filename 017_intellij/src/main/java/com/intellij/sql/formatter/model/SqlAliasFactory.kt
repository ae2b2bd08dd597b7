/*
 * A function object that returns a new SqlAlias on each call.
 */
package com.intellij.sql.formatter.model

internal object SqlAliasFactory : () -> SqlAlias {
    override fun invoke(): SqlAlias {
        return SqlAlias()
    }
}
