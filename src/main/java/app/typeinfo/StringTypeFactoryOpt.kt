package app.typeinfo

import Pc.D_2
import kotlin.reflect.KType

/**
 * Holds no state; every invoke delegates to D_2.o with String's Java class.
 */
object StringTypeFactoryOpt : Function0<KType> {
    override fun invoke(): KType = D_2.o(String::class.java)
}
