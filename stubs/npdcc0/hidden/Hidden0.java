// Stand-in for the code protector's native class initializers: they run nothing here.
package npdcc0.hidden;

public final class Hidden0 {
    public static void special_clinit_0_20(Class<?> type) {
    }

    public static void special_clinit_1_00(Class<?> type) {
    }

    public static void special_clinit_2_50(Class<?> type) {
    }
}
