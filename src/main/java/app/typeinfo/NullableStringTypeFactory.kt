package app.typeinfo

import Pc.D_2
import kotlin.reflect.KType

/**
 * Calls D_2.f where the other String factories here call D_2.o.
 */
object NullableStringTypeFactory : Function0<KType> {
    override fun invoke(): KType = D_2.f(String::class.java)
}
