/*
 * Singleton () -> KType whose invoke returns a non-null String KType from Reflection.typeOf.
 */
package app.typeinfo

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

object StringTypeFactoryExt : Function0<KType> {
    override fun invoke(): KType = Reflection.typeOf(String::class.java)
}
