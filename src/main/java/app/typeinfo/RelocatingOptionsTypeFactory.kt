package app.typeinfo

import kotlin.jvm.internal.Reflection
import expo.modules.filesystem.RelocatingOptions
import kotlin.reflect.KType

/**
 * Stateless singleton usable wherever a () -> KType is expected; each invoke calls Reflection.typeOf.
 */
object RelocatingOptionsTypeFactory : Function0<KType> {
    override fun invoke(): KType = Reflection.typeOf(RelocatingOptions::class.java)
}
