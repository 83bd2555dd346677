/*
 * Caches guide rows for one open session named by a key and epoch, so replies for another session
 * are rejected. need finds the first missing row near the viewport and marks a block as pending.
 * accept stores rows, clears that mark once covered, trims to CAP rows around top, and bumps
 * version, as open and close also do.
 */
package com.tv.hdobox;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Bounded, generation-safe cache for live-guide rows. */
public final class LiveGuideStore {
    public static final class Row {
        public final boolean playing;
        public final int index, number;
        public final String name, logo, num, state;
        public final LiveGuideModel.Listing listing;
        public Row(int i,int n,String name,String logo,String num,String state,LiveGuideModel.Listing listing){this(i,n,name,logo,num,state,listing,false);}
        /**
         * Null name, logo and num become "", a null state becomes "none" and a null listing
         * Listing.EMPTY; the name is cut to 80 characters.
         */
        public Row(int i,int n,String name,String logo,String num,String state,LiveGuideModel.Listing listing,boolean playing){this.playing=playing;index=i;number=n;this.name=name==null?"":LiveGuideModel.cut(name,80);this.logo=logo==null?"":logo;this.num=num==null?"":num;this.state=state==null?"none":state;this.listing=listing==null?LiveGuideModel.Listing.EMPTY:listing;}
        public boolean hasGuide(){return !num.isEmpty();}
    }
    public static final int MARGIN=10,CAP=120,WINDOW=40;public static final long RETRY_MS=2000;
    /**
     * pendingFrom is -1 when no request is outstanding; otherwise it and pendingCount mark the
     * block need last asked for, sent at pendingAt.
     */
    String key="";int epoch=-1,total=0,version=0;final Map<Integer,Row> rows=new HashMap<>();int pendingFrom=-1,pendingCount=0;long pendingAt=0;
    public void open(String key,int epoch,int total){this.key=key==null?"":key;this.epoch=epoch;this.total=Math.max(0,total);rows.clear();pendingFrom=-1;version++;}
    public void close(){key="";epoch=-1;total=0;rows.clear();pendingFrom=-1;version++;}
    public int epoch(){return epoch;} public String key(){return key;} public int total(){return total;} public int version(){return version;}
    public boolean open(){return epoch>=0&&!key.isEmpty();}
    public Row row(int i){return rows.get(i);} public int size(){return rows.size();}
    public boolean accept(String acceptedKey,int acceptedEpoch,int acceptedTotal,Row[] incoming,int top){
        if(!open()||acceptedEpoch!=epoch||acceptedKey==null||!acceptedKey.equals(key))return false;
        // A negative acceptedTotal leaves total unchanged.
        if(acceptedTotal>=0&&acceptedTotal!=total)total=acceptedTotal;
        // Rows indexed outside [0, total) are dropped; lo and hi track the span of stored indices.
        int lo=Integer.MAX_VALUE,hi=-1;for(Row r:incoming)if(r!=null&&r.index>=0&&r.index<total){rows.put(r.index,r);lo=Math.min(lo,r.index);hi=Math.max(hi,r.index);}
        // The pending request counts as answered when the stored span runs from pendingFrom to its
        // last row, capped at total: from 40, count 40, total 60 needs lo ≤ 40 and hi ≥ 59.
        if(pendingFrom>=0&&lo<=pendingFrom&&hi>=Math.min(total,pendingFrom+pendingCount)-1)pendingFrom=-1;
        evict(top);version++;return true;
    }
    /**
     * Keeps the CAP rows nearest top.
     */
    void evict(int top){if(rows.size()<=CAP)return;Integer[] ordered=rows.keySet().toArray(new Integer[0]);Arrays.sort(ordered,(a,b)->Integer.compare(Math.abs(a-top),Math.abs(b-top)));for(int i=CAP;i<ordered.length;i++)rows.remove(ordered[i]);}
    /**
     * Requests from the first missing row within MARGIN of the visible rows: top 50 and visible
     * 9 scan 40..68. After RETRY_MS an unanswered request is replaced.
     */
    public int[] need(int top,int visible,long now){if(!open()||total==0)return null;int lo=Math.max(0,top-MARGIN),hi=Math.min(total,top+visible+MARGIN),start=-1;for(int i=lo;i<hi;i++)if(!rows.containsKey(i)){start=i;break;}if(start<0)return null;if(pendingFrom>=0&&now-pendingAt<RETRY_MS)return null;int count=Math.min(WINDOW,total-start);pendingFrom=start;pendingCount=count;pendingAt=now;return new int[]{start,count};}
}
