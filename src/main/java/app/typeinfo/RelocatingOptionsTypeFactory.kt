package app.typeinfo

import Pc.D_2
import expo.modules.filesystem.RelocatingOptions
import kotlin.reflect.KType

/**
 * Stateless singleton usable wherever a () -> KType is expected; each invoke calls D_2.o.
 */
object RelocatingOptionsTypeFactory : Function0<KType> {
    override fun invoke(): KType = D_2.o(RelocatingOptions::class.java)
}
