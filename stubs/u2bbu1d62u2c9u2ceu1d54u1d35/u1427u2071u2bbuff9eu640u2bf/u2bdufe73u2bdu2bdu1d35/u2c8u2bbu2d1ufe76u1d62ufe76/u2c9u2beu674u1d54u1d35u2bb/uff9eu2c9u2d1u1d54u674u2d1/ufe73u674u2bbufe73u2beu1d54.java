// Stand-in for the code protector's string runtime: it decodes nothing and hands back null.
package u2bbu1d62u2c9u2ceu1d54u1d35.u1427u2071u2bbuff9eu640u2bf.u2bdufe73u2bdu2bdu1d35.u2c8u2bbu2d1ufe76u1d62ufe76.u2c9u2beu674u1d54u1d35u2bb.uff9eu2c9u2d1u1d54u674u2d1;

public final class ufe73u674u2bbufe73u2beu1d54 {
    public static String ᵔˏⁱˊʾⁱʿˊˎﾞʾˋʿٴˊʾˈʿˏˎ(String value, String key) {
        return null;
    }
}
