/*
 * Stateless factory making the same Reflection.typeOf call on String's Java class as
 * StringTypeFactory.
 */
package app.typeinfo

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

object StringTypeFactoryAlt : Function0<KType> {
    override fun invoke(): KType = Reflection.typeOf(String::class.java)
}
