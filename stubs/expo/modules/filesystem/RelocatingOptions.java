// Stand-in for expo-file-system's RelocatingOptions record (it needs the whole Expo Android build):
// this project only names the class.
package expo.modules.filesystem;

public class RelocatingOptions {
}
