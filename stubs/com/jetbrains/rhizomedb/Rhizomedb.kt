// Stand-in for the host editor's API: the entity database, one in-memory store of live entities and
// of their attribute values.
package com.jetbrains.rhizomedb

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1

interface Entity
interface LegacyEntity : Entity
annotation class Unique

/** The store; each workspace start makes a new one. [version] counts the changes, for the queries. */
class Store {
  val entities = LinkedHashSet<Entity>()
  val values = HashMap<Int, HashMap<Long, Any?>>()
  val attributes = HashMap<KProperty<*>, Int>()
  val unique = HashSet<Int>()
  val factories = HashMap<KClass<*>, EntityFactory>()
  val registered = HashSet<EntityType<*>>()
  val version = MutableStateFlow(0)
  var lastEid = 0
}

var store = Store()
private var lastAttribute = 0
fun newAttribute() = ++lastAttribute

/** An entity type with its attributes; `new(type)` creates its entities. */
open class EntityType<E : Entity>(val kClass: KClass<E>, val create: (Int) -> E) {
  fun single(): E = byEntityType(kClass).single()
}

/** An attribute of a typed entity, read and written as a delegated property. */
class Attr<T> {
  val id = newAttribute().toLong()
  operator fun getValue(entity: BaseEntity, property: KProperty<*>) = entity[this]
  operator fun setValue(entity: BaseEntity, property: KProperty<*>, value: T) { entity[this] = value }
}

object ChangeScope {
  fun <E : Entity> new(type: EntityType<E>, init: (E) -> Unit): E {
    check(type in store.registered) { "${type.kClass} is not registered" }
    return add(type.create(++store.lastEid), init)
  }

  /** A legacy entity, made by the object that its generated code names `<interface>GeneratedRegistrar`. */
  @Suppress("UNCHECKED_CAST")
  fun <E : LegacyEntity> new(kClass: KClass<E>, init: E.() -> Unit): E {
    val factory = store.factories.getOrPut(kClass) {
      val registrar = Class.forName(kClass.java.name + "GeneratedRegistrar").getField("INSTANCE").get(null) as SchemaRegistrar
      with(registrar) { SchemaBuilder().registerSchema() }
    }
    return add(factory.create(++store.lastEid, true) as E, init)
  }

  private fun <E : Entity> add(entity: E, init: (E) -> Unit) = entity.also { init(it); store.entities += it }

  /** Deletes [entity] and every reference to it, in an attribute or in a set that an attribute holds. */
  fun delete(entity: Entity) {
    store.entities -= entity
    store.values.values.forEach { attributes ->
      attributes.values.removeIf { it == entity }
      attributes.replaceAll { _, value -> if (value is Set<*>) value - entity else value }
    }
  }
}

/** The live entity whose unique attribute for [property] holds [value]. */
@Suppress("UNCHECKED_CAST")
fun <E : Entity, V> lookupOne(property: KProperty1<E, V>, value: V): E? {
  val attribute = store.attributes[property] ?: return null
  check(attribute in store.unique) { "$property is not unique" }
  return store.entities.firstOrNull { (it as BaseEntity).RTget(attribute.toLong()) == value } as E?
}

fun <E : Any> byEntityType(kClass: KClass<E>): List<E> = store.entities.filterIsInstance(kClass.java)
