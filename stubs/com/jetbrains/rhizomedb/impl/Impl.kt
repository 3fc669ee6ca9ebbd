// Stand-in for the host editor's API: what the database's generated entity code calls.
package com.jetbrains.rhizomedb.impl

import com.jetbrains.rhizomedb.Attr
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.newAttribute
import com.jetbrains.rhizomedb.store
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

abstract class BaseEntity(val eid: Int, type: KClass<*>, initialized: Boolean) : Entity {
  @Suppress("UNCHECKED_CAST")
  operator fun <T> get(attribute: Attr<T>) = RTget(attribute.id) as T
  operator fun <T> set(attribute: Attr<T>, value: T) = RTset(attribute.id, value)
}

fun interface EntityFactory {
  fun create(eid: Int, initialized: Boolean): Entity
}

interface SchemaRegistrar {
  fun SchemaBuilder.registerSchema(): EntityFactory
}

class SchemaBuilder

/** The flags of an attribute's schema; the fourth marks it unique. */
class RTSchemaConstructor(vararg val flags: Boolean)

/** The supertypes are those of the generated class itself, which byEntityType asks. */
fun SchemaBuilder.RTsuperclass(kClass: KClass<*>) {}

fun SchemaBuilder.RTfindAttribute(property: KProperty<*>): Int? = store.attributes[property]

fun SchemaBuilder.RTaddPropertyToAttribute(attribute: Int, property: KProperty<*>) {
  store.attributes[property] = attribute
}

fun SchemaBuilder.RTdeclareAttribute(property: KProperty<*>, name: String, schema: RTSchemaConstructor): Int =
  store.attributes.getOrPut(property, ::newAttribute).also { if (schema.flags[3]) store.unique += it }

fun BaseEntity.RTget(attribute: Long): Any? = store.values[eid]?.get(attribute)

fun BaseEntity.RTset(attribute: Long, value: Any?) {
  store.values.getOrPut(eid, ::HashMap)[attribute] = value
}
