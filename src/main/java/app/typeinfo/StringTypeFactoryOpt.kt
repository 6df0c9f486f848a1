package app.typeinfo

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

/**
 * Holds no state; every invoke delegates to Reflection.typeOf with String's Java class.
 */
object StringTypeFactoryOpt : Function0<KType> {
    override fun invoke(): KType = Reflection.typeOf(String::class.java)
}
