/*
 * Builds DROP statements for Exasol database objects. The generator picks a producer class for
 * each model element. Each producer's produce method writes one statement through the builder
 * inside a coding block, and most add the if-exists option and the name from getScr. The column,
 * key and foreign-key producers first start an alter-table statement on the owning table and then
 * append their drop clause. The companion's canDrop check tells the scripting service which object
 * kinds can get a complete drop script.
 */
package com.intellij.database.scripting.exasol

import com.intellij.database.model.ObjectKind
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.exasol.ExasolConnection
import com.intellij.database.model.exasol.ExasolForeignKey
import com.intellij.database.model.exasol.ExasolForeignTable
import com.intellij.database.model.exasol.ExasolKey
import com.intellij.database.model.exasol.ExasolRole
import com.intellij.database.model.exasol.ExasolRoutine
import com.intellij.database.model.exasol.ExasolSchema
import com.intellij.database.model.exasol.ExasolScript
import com.intellij.database.model.exasol.ExasolTable
import com.intellij.database.model.exasol.ExasolTableColumn
import com.intellij.database.model.exasol.ExasolUser
import com.intellij.database.model.exasol.ExasolView
import com.intellij.database.model.exasol.ExasolVirtualSchema
import com.intellij.database.model.properties.ExasolScriptType
import com.intellij.database.scripting.BaseDropGenerator
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask

/**
 * The producers are inner classes, so each one belongs to a generator instance and is created
 * through it, as createDropProducer does.
 */
@SuppressWarnings("UseDataClass")
class ExasolDropGenerator(context: ScriptingContext, task: ScriptingTask) : BaseDropGenerator(context, task) {
    /**
     * Chooses the producer by the element's runtime type. A when expression takes the first branch
     * that matches, so the foreign key case is tested before the general key case, and foreign
     * table and virtual schema are tested before table and schema. This order decides which
     * producer an element gets if it matches more than one branch. Foreign tables get the generic
     * unknown-object producer, and any other element falls back to the base generator.
     */
    override fun createDropProducer(element: BasicElement): DropProducer<*> =
        when (element) {
            is ExasolForeignTable -> DropUnknown(element)
            is ExasolVirtualSchema -> ExaDropVirtualSchema(element)
            is ExasolScript -> ExaDropScript(element)
            is ExasolUser -> ExaDropUser(element)
            is ExasolRole -> ExaDropRole(element)
            is ExasolConnection -> ExaDropConnection(element)
            is ExasolForeignKey -> ExaDropForeignKey(element)
            is ExasolKey -> ExaDropKey(element)
            is ExasolTableColumn -> ExaDropTableColumn(element)
            is ExasolRoutine -> ExaDropRoutine(element)
            is ExasolView -> ExaDropView(element)
            is ExasolSchema -> ExaDropSchema(element)
            is ExasolTable -> ExaDropTable(element)
            else -> super.createDropProducer(element)
        }

    inner class ExaDropVirtualSchema(element: ExasolVirtualSchema) : DropProducer<ExasolVirtualSchema>(element) {
        override fun produce() {
            coding {
                builder.phrase("drop virtual schema", ifExists(), getScr(element.name))
            }
        }
    }

    inner class ExaDropScript(element: ExasolScript) : DropProducer<ExasolScript>(element) {
        override fun produce() {
            // adapter scripts need the "adapter" keyword in the drop statement
            val adapter = if (element.scriptType == ExasolScriptType.ADAPTER) "adapter" else null
            // For scripts that are not adapter scripts, the adapter part is passed as null.
            coding {
                builder.phrase("drop", adapter, "script", ifExists(), getScr(element.name))
            }
        }
    }

    inner class ExaDropUser(element: ExasolUser) : DropProducer<ExasolUser>(element) {
        override fun produce() {
            coding {
                builder.phrase("drop user", ifExists(), getScr(element.name))
            }
        }
    }

    inner class ExaDropRole(element: ExasolRole) : DropProducer<ExasolRole>(element) {
        override fun produce() {
            coding {
                builder.phrase("drop role", ifExists(), getScr(element.name))
            }
        }
    }

    inner class ExaDropConnection(element: ExasolConnection) : DropProducer<ExasolConnection>(element) {
        override fun produce() {
            coding {
                builder.phrase("drop connection", ifExists(), getScr(element.name))
            }
        }
    }

    @SuppressWarnings("UseDataClass")
    inner class ExaDropForeignKey(element: ExasolForeignKey) : DropForeignKey(element) {
        /**
         * The alter-table prefix for the key's table is written first. The drop constraint phrase,
         * with its leading space, continues that statement, so the two calls must stay in this
         * order.
         */
        override fun produce() {
            coding {
                alterTable(element.getLikeTable())
                builder.phrase(" drop constraint", getScr(element.name))
            }
        }
    }

    @SuppressWarnings("UseDataClass")
    inner class ExaDropKey(element: ExasolKey) : DropKey(element) {
        override fun produce() {
            coding {
                alterTable(element.getLikeTable())
                // A primary key is dropped by the drop primary key clause, which takes no name.
                // Any other key is dropped by its constraint name.
                if (element.isPrimary) {
                    builder.phrase(" drop primary key")
                } else {
                    builder.phrase(" drop constraint", getScr(element.name))
                }
            }
        }
    }

    inner class ExaDropTableColumn(element: ExasolTableColumn) : DropTableColumn(element) {
        override fun produce() {
            coding {
                // The column's owning table supplies the alter-table prefix. The drop column
                // clause then adds if-exists, the column name and cascadeConstraints.
                alterTable(element.table)
                builder.phrase(" drop column", ifExists(), getScr(element.name), cascadeConstraints())
            }
        }
    }

    /**
     * Every routine is dropped with the function keyword, whatever kind of routine it is.
     */
    inner class ExaDropRoutine(element: ExasolRoutine) : DropRoutine(element) {
        override fun produce() {
            coding {
                builder.phrase("drop function", ifExists(), getScr(element.name))
            }
        }
    }

    inner class ExaDropView(element: ExasolView) : DropView(element) {
        override fun produce() {
            coding {
                builder.phrase("drop view", ifExists(), getScr(element.name))
            }
        }
    }

    inner class ExaDropTable(element: ExasolTable) : DropTable(element) {
        override fun produce() {
            coding {
                // Only the table and column drops append cascadeConstraints; the view, schema and
                // other drops do not.
                builder.phrase("drop table", ifExists(), getScr(element.name), cascadeConstraints())
            }
        }
    }

    inner class ExaDropSchema(element: ExasolSchema) : DropSchema(element) {
        override fun produce() {
            coding {
                builder.phrase("drop schema", ifExists(), getScr(element.name))
            }
        }
    }

    companion object {
        /**
         * A column is allowed only when the first context kind is TABLE, and an empty context
         * counts as TABLE. For example, a context of [VIEW] gives false, while an empty context
         * gives true. Every other kind is looked up in SUPPORTED.
         */
        fun canDrop(kind: ObjectKind, context: Iterable<ObjectKind>): Boolean {
            return if (kind == ObjectKind.COLUMN) (context.firstOrNull() ?: ObjectKind.TABLE) == ObjectKind.TABLE
            else kind in SUPPORTED
        }

        /**
         * COLUMN is listed here, but canDrop decides columns before it ever reads this set.
         */
        private val SUPPORTED: Set<ObjectKind> = setOf(
            ObjectKind.SCHEMA, ObjectKind.EXTERNAL_SCHEMA,
            ObjectKind.TABLE, ObjectKind.VIEW, ObjectKind.ROUTINE, ObjectKind.SCRIPT,
            ObjectKind.USER, ObjectKind.ROLE, ObjectKind.CONNECTION,
            ObjectKind.COLUMN, ObjectKind.KEY, ObjectKind.FOREIGN_KEY
        )
    }

}
