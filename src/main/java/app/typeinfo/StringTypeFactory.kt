package app.typeinfo

import Pc.D_2
import kotlin.reflect.KType

/**
 * Same body as StringTypeFactoryAlt, but a distinct singleton, so identity comparisons between
 * them fail.
 */
object StringTypeFactory : Function0<KType> {
    override fun invoke(): KType = D_2.o(String::class.java)
}
