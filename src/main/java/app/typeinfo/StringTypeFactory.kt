/*
 * Supplies String's non-null KType, building it through Reflection.typeOf on every invoke.
 */
package app.typeinfo

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

object StringTypeFactory : Function0<KType> {
    override fun invoke(): KType = Reflection.typeOf(String::class.java)
}
