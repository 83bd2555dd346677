// Stand-in for the code protector's native loader: its library is not here, so it binds nothing.
package npdcc0;

public final class DtcLoader {
    public static void registerNativesForClass(int index, Class<?> type) {
    }
}
