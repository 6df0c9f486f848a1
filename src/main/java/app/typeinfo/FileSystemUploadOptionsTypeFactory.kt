package app.typeinfo

import kotlin.jvm.internal.Reflection
import expo.modules.filesystem.FileSystemUploadOptions
import kotlin.reflect.KType

/**
 * Passes the Java Class of FileSystemUploadOptions, not its KClass, to Reflection.typeOf.
 */
object FileSystemUploadOptionsTypeFactory : Function0<KType> {
    override fun invoke(): KType = Reflection.typeOf(FileSystemUploadOptions::class.java)
}
