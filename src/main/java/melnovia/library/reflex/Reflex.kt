/*
 * Reflection helpers that read a field or call a method by name, non-public members included.
 * `isStatic = true` treats the receiver as a Class and reads a static field of it; `isolated = false`
 * searches the superclasses too, so a member declared in a base class is found from a subclass.
 * The plain forms throw when no such member exists; the OrNull forms return null instead.
 */
package melnovia.library.reflex

import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

class Reflex {

    companion object {

        @Suppress("UNCHECKED_CAST")
        fun <T> Any.getProperty(name: String, isStatic: Boolean = false, isolated: Boolean = true): T? =
            (findField(name, isStatic, isolated) ?: throw NoSuchFieldException(name)).get(if (isStatic) null else this) as T?

        @Suppress("UNCHECKED_CAST")
        fun <T> Any.getPropertyOrNull(name: String, isStatic: Boolean = false, isolated: Boolean = true): T? =
            findField(name, isStatic, isolated)?.get(if (isStatic) null else this) as T?

        /**
         * Calls the first method named [name] whose parameters accept [args].
         */
        fun <T> Any.invokeMethod(name: String, vararg args: Any?, isolated: Boolean = true): T? =
            call(findMethod(name, args, isolated) ?: throw NoSuchMethodException(name), args)

        fun <T> Any.invokeMethodOrNull(name: String, vararg args: Any?, isolated: Boolean = true): T? =
            findMethod(name, args, isolated)?.let { call(it, args) }

        private fun Any.searched(isStatic: Boolean, isolated: Boolean): Sequence<Class<*>> {
            val start = if (isStatic) this as Class<*> else javaClass
            return if (isolated) sequenceOf(start) else generateSequence(start) { it.superclass }
        }

        private fun Any.findField(name: String, isStatic: Boolean, isolated: Boolean): Field? =
            searched(isStatic, isolated).firstNotNullOfOrNull { cls -> cls.declaredFields.firstOrNull { it.name == name } }
                ?.apply { isAccessible = true }

        private fun Any.findMethod(name: String, args: Array<out Any?>, isolated: Boolean): Method? =
            searched(false, isolated).firstNotNullOfOrNull { cls ->
                cls.declaredMethods.firstOrNull { it.name == name && accepts(it.parameterTypes, args) }
            }?.apply { isAccessible = true }

        // A null argument fits any non-primitive parameter; a primitive one takes its boxed type.
        private fun accepts(types: Array<Class<*>>, args: Array<out Any?>): Boolean =
            types.size == args.size && types.indices.all { i ->
                args[i]?.let { types[i].kotlin.javaObjectType.isInstance(it) } ?: !types[i].isPrimitive
            }

        @Suppress("UNCHECKED_CAST")
        private fun <T> Any.call(method: Method, args: Array<out Any?>): T? = try {
            method.invoke(this, *args) as T?
        } catch (ex: InvocationTargetException) {
            throw ex.targetException
        }
    }
}
