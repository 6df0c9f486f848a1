// Stand-in for expo-file-system's FileSystemUploadOptions record (it needs the whole Expo Android build):
// this project only names the class.
package expo.modules.filesystem;

public class FileSystemUploadOptions {
}
