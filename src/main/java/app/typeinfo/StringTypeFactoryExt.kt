package app.typeinfo

import Pc.D_2
import kotlin.reflect.KType

/**
 * As a Function0 it can be passed where a () -> KType is expected.
 */
object StringTypeFactoryExt : Function0<KType> {
    override fun invoke(): KType = D_2.o(String::class.java)
}
