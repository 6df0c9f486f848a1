package app.typeinfo

import Pc.D_2
import expo.modules.filesystem.FileSystemUploadOptions
import kotlin.reflect.KType

/**
 * Passes the Java Class of FileSystemUploadOptions, not its KClass, to D_2.o.
 */
object FileSystemUploadOptionsTypeFactory : Function0<KType> {
    override fun invoke(): KType = D_2.o(FileSystemUploadOptions::class.java)
}
