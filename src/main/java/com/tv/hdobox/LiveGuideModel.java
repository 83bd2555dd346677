/*
 * Cleans programme arrays into sorted Listings, sizes the preview and programme grid, and moves a
 * focus State through the grid and its toolbar. Times are UTC milliseconds; local and utc convert
 * through the default time zone, so 30-minute slots and day ends follow the local wall clock. nav
 * takes a prior State, a Rows source of per-row Listings and the current time, and returns a new
 * State with an action code. tapTool and tapCell turn taps into nav calls, while cells and details
 * render a Listing.
 */
package com.tv.hdobox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/** Live guide timeline math and grid/toolbar navigation. */
public final class LiveGuideModel {
    private LiveGuideModel() {}
    public static final int BAR_CAT=1,BAR_PROVIDER=2,BAR_SEARCH=3,BAR_LIST=4,BAR_NOW=0;
    /**
     * Input codes for nav; SEARCH and LIST also come back as action codes for those toolbar
     * buttons.
     */
    public static final int NONE=0,UP=1,DOWN=2,LEFT=3,RIGHT=4,SELECT=5,SEARCH=6,LIST=7;
    public static final int WATCH=1,DETAILS=2,CATEGORIES=3,CAT=4,PROVIDER=5;
    public static final String[] BAR={"now","cat","provider","search","list"};
    public static final float TABLE=224f,CELL=25f,TOP=288f,BAR_TOP=231f,RULER_TOP=266f,ROW=28f,HINTS_TOP=192f,BAR_H=28f,DPM=3.2f;
    public static final int MAX_ROWS=9,TICK=6;
    public static final long MINUTE=60000L,SLOT=30*MINUTE;

    static long local(long u){return u+TimeZone.getDefault().getOffset(u);}
    /** Maps a local wall-clock value back to UTC; when ambiguous the earlier instant wins. */
    static long utc(long l){TimeZone tz=TimeZone.getDefault();long a=l-tz.getOffset(l-12*3600000L),b=l-tz.getOffset(l+12*3600000L);boolean oa=tz.getOffset(a)+a==l,ob=tz.getOffset(b)+b==l;if(oa&&ob)return Math.min(a,b);return oa?a:(ob?b:a);}
    /**
     * Floors to the start of the local 30-minute slot: at UTC+1, 10:47 local gives 10:30 local,
     * returned as 09:30 UTC.
     */
    public static long floorSlot(long u){long l=local(u);return utc(l-Math.floorMod(l,SLOT));}
    public static long dayEnd(long u){long l=local(u);return utc(l-Math.floorMod(l,DAY)+DAY);}
    public static String clock(long u){Calendar c=Calendar.getInstance();c.setTimeInMillis(u);int h=c.get(Calendar.HOUR_OF_DAY),m=c.get(Calendar.MINUTE);return(h<10?"0":"")+h+":"+(m<10?"0":"")+m;}
    /**
     * Rounds to whole minutes, at least 1; from 120 up it shows hours plus zero-padded minutes:
     * 125 gives "2 h 05 min", 120 gives "2 h".
     */
    public static String duration(long d){long m=Math.max(1,Math.round(d/60000.0));return m<120?m+" min":(m/60)+" h"+(m%60==0?"":" "+(m%60<10?"0":"")+m%60+" min");}

    public static final class Layout{public float previewLeft,previewTop,previewWidth,previewHeight,detailsLeft,detailsTop,detailsWidth;public float barLeft,barRight,rowsTop;public float chanLeft,chanWidth,catchupLeft,catchupWidth,tableLeft,tableWidth;public int rows,minutes;public float width,height;}
    /**
     * A positive reserved height comes off the bottom and lifts rows to 286. With h=720 and
     * nothing reserved, floor((720-288-25)/28)+1 = 15 rows, capped to 9; never below 3.
     */
    public static Layout layout(float w,float h,float scale,float reserved){Layout l=new Layout();float guide=Math.max(0,reserved);float rt=guide>0?286f:TOP;l.rows=Math.max(3,Math.min(MAX_ROWS,(int)Math.floor((h-guide-rt-CELL)/ROW)+1));float tw=Math.max(120,w-TABLE);float[] p=previewBox(20,18,368,scale);l.previewLeft=p[0];l.previewTop=p[1];l.previewWidth=p[2];l.previewHeight=p[3];l.detailsLeft=408;l.detailsTop=24;l.detailsWidth=Math.max(200,w-408-20);l.barLeft=20;l.barRight=20;l.rowsTop=rt;l.chanLeft=20;l.chanWidth=180;l.catchupLeft=202;l.catchupWidth=18;l.tableLeft=TABLE;l.tableWidth=tw;l.minutes=(int)Math.floor(tw/DPM);l.width=w;l.height=h;return l;}
    /**
     * Snaps to device pixels: a border u of at least one pixel, and an inner width rounded to a
     * multiple of 16 with height 9/16 of it. At scale 2 and width 368 the inner width is 736,
     * giving 370 by 209 with border 1. A non-positive, infinite or NaN scale counts as 1.
     */
    public static float[] previewBox(float x,float y,float width,float deviceScale){float s=deviceScale>0&&!Float.isInfinite(deviceScale)?deviceScale:1f,u=Math.max(1,Math.round(s)),left=Math.round(x*s),top=Math.round(y*s),inner=Math.max(16,Math.round((width*s-2*u)/16f)*16);return new float[]{left/s,top/s,(inner+2*u)/s,(inner*9f/16+2*u)/s,u/s};}
    private static final long DAY=86_400_000L;

    public interface Rows{Listing list(int row);}
    public static final class State{public int row,top,bar;public long at,from;public boolean grid=true;public State copy(){State s=new State();s.row=row;s.top=top;s.bar=bar;s.at=at;s.from=from;s.grid=grid;return s;}@Override public boolean equals(Object o){if(!(o instanceof State))return false;State x=(State)o;return row==x.row&&top==x.top&&bar==x.bar&&at==x.at&&from==x.from&&grid==x.grid;}@Override public int hashCode(){return Arrays.hashCode(new long[]{row,top,bar,at,from,grid?1:0});}}
    public static final class Result{public final State state;public final int action;Result(State s,int a){state=s;action=a;}}

    /**
     * Returns the programme whose [start, end) holds u, or -1; with overlaps the later entry in
     * sort order wins, as the loop keeps the last match.
     */
    public static int at(Listing p,long u){int x=-1;for(int i=0;i<p.size();i++)if(p.start[i]<=u&&u<p.end[i])x=i;return x;}
    public static final class Cell{public int index;public long start,end;public float left,width;public boolean current;public String title;}
    /**
     * Clips each programme overlapping [from, to); left and width are minutes from from. A
     * 09:45–10:40 programme in a 10:00–11:00 window gives left 0, width 40, with start and end
     * unclipped.
     */
    public static List<Cell> cells(Listing p,long from,long to,long now){List<Cell> r=new ArrayList<>();for(int i=0;i<p.size();i++){if(p.end[i]<=from||p.start[i]>=to)continue;long a=Math.max(p.start[i],from),b=Math.min(p.end[i],to);Cell c=new Cell();c.index=i;c.start=p.start[i];c.end=p.end[i];c.left=(a-from)/(float)MINUTE;c.width=(b-a)/(float)MINUTE;c.current=p.start[i]<=now&&now<p.end[i];c.title=p.title[i];r.add(c);}return r;}
    static String cut(String s,int m){return s.length()>m?s.substring(0,m):s;}

    /**
     * Clamps the row and scrolls so it is visible: rows 20, visible 9, row 15 gives top min(15,
     * 11) = 11.
     */
    public static State start(int row,int rows,int visible,long now){State s=new State();s.row=Math.max(0,Math.min(Math.max(0,rows-1),row));s.top=Math.max(0,Math.min(s.row,rows-Math.max(1,visible)));s.at=now;s.from=floorSlot(now);s.grid=true;s.bar=BAR_NOW;return s;}

    /** Applies one key press to a copy of the state, then clamps time window and scroll position. */
    public static Result nav(State prior,int direction,int rows,int visible,Rows source,long now,int minutes,boolean canProvider){
        // last is the latest window start: end minus the visible span, rounded up to a slot. With
        // 330 minutes and end at midnight it is 18:30, and never below nowSlot.
        State s=prior.copy();long nowSlot=floorSlot(now),end=dayEnd(now),visibleDuration=Math.max(SLOT,minutes*MINUTE),last=Math.max(nowSlot,floorSlot(end-visibleDuration+SLOT-1));
        // Moving between rows resets focus to now and the window to the current slot, in the
        // toolbar as well as the grid.
        if(direction==DOWN||direction==UP){s.at=now;s.from=nowSlot;}
        if(s.at<now)s.at=now;
        Listing cur=s.row>=0&&s.row<rows&&source!=null?source.list(s.row):null;if(cur==null)cur=Listing.EMPTY;int ci=at(cur,s.at);boolean grid=s.grid;int action=NONE;
        // In toolbar mode, LEFT and RIGHT step the bar without wrapping, skipping a disabled
        // provider button. In the grid, UP from row 0
        // enters the toolbar at the category button. RIGHT jumps to the next start before day end,
        // or one slot on an empty row. LEFT goes to an earlier programme that has not ended, else
        // reports CATEGORIES. SELECT on a future programme gives DETAILS, otherwise WATCH.
        if(!grid&&(direction==LEFT||direction==RIGHT)){int d=direction==LEFT?-1:1,b=s.bar;while((b+=d)>=0&&b<BAR.length)if(on(b,canProvider)){s.bar=b;break;}}
        else if(!grid&&direction==DOWN)s.grid=true;
        else if(!grid&&direction==SELECT){if(s.bar==BAR_NOW){s.at=now;s.from=nowSlot;s.grid=true;}else if(on(s.bar,canProvider))action=s.bar==BAR_CAT?CAT:s.bar==BAR_PROVIDER?PROVIDER:s.bar==BAR_SEARCH?SEARCH:LIST;}
        else if(grid&&direction==UP){if(s.row>0)s.row--;else{s.grid=false;s.bar=BAR_CAT;}}
        else if(grid&&direction==DOWN){if(s.row<rows-1)s.row++;}
        else if(grid&&direction==RIGHT){int f=-1;for(int i=0;i<cur.size();i++)if(i!=ci&&cur.start[i]>s.at&&cur.start[i]<end){f=i;break;}if(f>=0)s.at=cur.start[f];else if(cur.size()==0&&floorSlot(s.at)+SLOT<end)s.at=floorSlot(s.at)+SLOT;}
        else if(grid&&direction==LEFT){long bound=ci>=0?cur.start[ci]:s.at;int b=-1;for(int i=cur.size()-1;i>=0;i--)if(i!=ci&&cur.start[i]<bound&&cur.end[i]>now){b=i;break;}if(b>=0)s.at=Math.max(cur.start[b],now);else if(cur.size()==0&&floorSlot(s.at)>nowSlot)s.at=Math.max(now,floorSlot(s.at)-SLOT);else action=CATEGORIES;}
        else if(grid&&direction==SELECT)action=ci>=0?(cur.start[ci]>now?DETAILS:WATCH):(cur.size()!=0&&s.at>now+MINUTE?DETAILS:WATCH);
        // Clamps at into [now, end); once at reaches the window's last slot, the window starts one
        // slot before at's slot: from 10:00, 330 minutes, at 15:10 gives 14:30. lead =
        // min(2,(visible-1)/2) rows stay beside the selection: 20 rows, visible 9, top 0, row 10
        // gives top 4. top may reach rows-visible+lead.
        if(s.at>=end)s.at=end-1;if(s.at<now)s.at=now;if(s.at<s.from)s.from=floorSlot(s.at);else if(s.at>=s.from+visibleDuration-SLOT)s.from=floorSlot(s.at)-SLOT;s.from=Math.max(nowSlot,Math.min(last,s.from));visible=Math.max(1,visible);rows=Math.max(0,rows);s.row=Math.max(0,Math.min(Math.max(0,rows-1),s.row));int lead=Math.min(2,(visible-1)/2);if(s.row<s.top+lead)s.top=s.row-lead;else if(s.row>=s.top+visible-lead)s.top=s.row-visible+lead+1;s.top=Math.max(0,Math.min(s.top,Math.max(0,rows-visible+lead)));return new Result(s,action);
    }
    static boolean on(int b,boolean provider){return b!=BAR_PROVIDER||provider;}

    /**
     * Runs the button as a SELECT. The now button returns nav's state, back in the grid at now;
     * other buttons keep prior and return only the action, NONE for a disabled provider button.
     */
    public static Result tapTool(State prior,int target,int rows,int visible,Rows source,long now,int minutes,boolean provider){if(target<0||target>=BAR.length)return new Result(prior,NONE);State s=prior.copy();s.grid=false;s.bar=target;Result r=nav(s,SELECT,rows,visible,source,now,minutes,provider);return target==BAR_NOW?r:new Result(prior,r.action);}
    /**
     * A tap matching the focus in the same grid row acts as SELECT: no time, the focused
     * programme, or a gap in the focused slot. Otherwise focus moves to the row and to the
     * programme's start (not before now), the tapped time in a gap, or now for a negative
     * tappedAt. nav gets SEARCH, which no grid branch handles, so only its clamps run.
     */
    public static Result tapCell(State prior,int row,long tappedAt,int rows,int visible,Rows source,long now,int minutes,boolean provider){if(row<0||row>=rows)return new Result(prior,NONE);Listing p=source!=null?source.list(row):null;if(p==null)p=Listing.EMPTY;long at=Math.max(tappedAt<0?prior.at:tappedAt,now);int touched=tappedAt<0?-1:at(p,at),current=at(p,Math.max(prior.at,now));if(prior.grid&&row==prior.row&&(tappedAt<0||(touched>=0&&touched==current)||(touched<0&&current<0&&floorSlot(at)==floorSlot(Math.max(prior.at,now)))))return nav(prior,SELECT,rows,visible,source,now,minutes,provider);State s=prior.copy();s.row=row;s.grid=true;s.at=tappedAt<0?now:(touched>=0?Math.max(p.start[touched],now):at);return new Result(nav(s,SEARCH,rows,visible,source,now,minutes,provider).state,NONE);}

    public static final class Details{public String kicker,title,description,start,end,left,starts;public float progress;public boolean current;}
    /**
     * Returns null for a null listing or bad index. A non-live programme is Next only if it is the
     * first starting at or after now, else Later. Progress at 20:15 of 20:00–21:00 is 0.25.
     */
    public static Details details(Listing p,int select,long now,String provider){if(p==null||select<0||select>=p.size())return null;Details d=new Details();long s=p.start[select],e=p.end[select];d.current=s<=now&&now<e;int next=-1;for(int i=0;i<p.size();i++)if(p.start[i]>=now){next=i;break;}String src=provider==null?"":cut(provider,80);d.kicker=(d.current?"Live now":(select==next?"Next":"Later"))+" · "+clock(s)+" – "+clock(e)+" · "+duration(e-s)+(src.isEmpty()?"":" · "+src);d.title=p.title[select];d.description=p.description[select];d.progress=d.current?Math.max(0,Math.min(1,(now-s)/(float)(e-s))):-1;d.start=clock(s);d.end=clock(e);d.left=d.current?LiveGuideText.left(e,now):"";d.starts=d.current?"":"Starts in "+duration(s-now);return d;}
    public static String emptyText(boolean chosen,String status,boolean dayOver){return !chosen?"No guide for this channel":("loading".equals(status)||"unknown".equals(status)?"Loading…":("failed".equals(status)?"Couldn’t load the guide":(dayOver?"No more programmes today":"No guide for this channel")));}
    public static String detailsEmpty(String s){return "loading".equals(s)||"unknown".equals(s)?"Loading the guide…":("failed".equals(s)?"Couldn’t load the guide":"No guide for this channel");}

    public static final class Listing{public static final Listing EMPTY=new Listing(new long[0],new long[0],new String[0],new String[0]);public final long[] start,end;public final String[] title,description;
        /**
         * Keeps entries with a non-blank title, start above zero and end after start, over the
         * shortest of the start, end and title arrays; a missing description becomes "". Starts
         * {0,200,100} with ends {50,300,150} keep 100–150 then 200–300. Titles are cut to 160
         * characters, descriptions to 400.
         */
        public Listing(long[] st,long[] en,String[] title,String[] desc){int n=Math.min(Math.min(st.length,en.length),title.length);Integer[] v=new Integer[n];int c=0;for(int i=0;i<n;i++)if(title[i]!=null&&!title[i].trim().isEmpty()&&en[i]>st[i]&&st[i]>0)v[c++]=i;Integer[] o=Arrays.copyOf(v,c);Arrays.sort(o,(a,b)->st[a]!=st[b]?Long.compare(st[a],st[b]):Long.compare(en[a],en[b]));start=new long[c];end=new long[c];this.title=new String[c];description=new String[c];for(int i=0;i<c;i++){int s=o[i];start[i]=st[s];end[i]=en[s];this.title[i]=cut(title[s].trim(),160);description[i]=cut(desc!=null&&s<desc.length&&desc[s]!=null?desc[s].trim():"",400);}}
        public int size(){return start.length;}
    }
}
