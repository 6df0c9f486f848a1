package app.typeinfo

import Pc.D_2
import kotlin.reflect.KType

/**
 * Behaves like StringTypeFactory yet is never the same instance as it.
 */
object StringTypeFactoryAlt : Function0<KType> {
    override fun invoke(): KType = D_2.o(String::class.java)
}
