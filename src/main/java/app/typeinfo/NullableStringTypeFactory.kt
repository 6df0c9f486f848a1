package app.typeinfo

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

/**
 * Calls Reflection.nullableTypeOf where the other String factories here call Reflection.typeOf.
 */
object NullableStringTypeFactory : Function0<KType> {
    override fun invoke(): KType = Reflection.nullableTypeOf(String::class.java)
}
