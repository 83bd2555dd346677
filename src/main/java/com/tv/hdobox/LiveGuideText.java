/*
 * Formats remaining time and computes live status and elapsed fraction for a programme.
 */
package com.tv.hdobox;

/** Pure live-guide text and timing formatters. */
public final class LiveGuideText {
    public static boolean current(String title,long start,long end,long now){return title!=null&&!title.trim().isEmpty()&&end>start&&start>0&&now>=start&&now<end;}
    /**
     * Rounds up to whole minutes, at least 1: 61 seconds gives "2 min left", 65 minutes "1 h 05
     * min left".
     */
    public static String left(long end,long now){long m=Math.max(1,(end-now+59_999)/60_000);return m<60?m+" min left":(m/60+" h "+(m%60<10?"0":"")+(m%60)+" min left");}
    public static float progress(long start,long end,long now){return end<=start?0:Math.max(0,Math.min(1,(now-start)/(float)(end-start)));}
    public static long untilNextMinute(long now){return 60_000-(now%60_000);}
}
