/*
 * Rebuilds an existing sign-in screen at runtime, applies branding colours to it, and shows busy
 * and failure states on top of it. install looks up the screen's views by resource name, rebuilds
 * the form around them, tags each piece, lays the logo and form out in a row that switches
 * orientation with width, then calls decorate. decorate and styleForm find views by those tags or
 * by type and colour them from a JSON object read reflectively by cache. begin, failed and close
 * add and remove overlays found by tag, so install must run before them. responseCode,
 * accountResponse and connectionError record a per-activity message in loginErrors, and failed
 * displays it.
 */
package com.tv.hdobox;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.SystemClock;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

public final class TwistedLogin {

    /**
     * Latest failure message per activity, read by failureMessage and dropped by close. Weak keys
     * let a destroyed activity be collected even if close never ran. Every access synchronizes on
     * the map itself, because WeakHashMap is not thread-safe.
     */
    private static final Map<Activity, String> loginErrors = new WeakHashMap<>();

    /**
     * Converts dp to pixels, rounding by adding 0.5 and truncating. For example, 7 dp at density
     * 1.5 gives 10.5 + 0.5 = 11 px. Negative inputs truncate toward zero instead.
     */
    private static int dp(Context c, float v) {
        return (int) (v * c.getResources().getDisplayMetrics().density + 0.5f);
    }
    /**
     * Typefaces are loaded from assets once and kept for the life of the process.
     */
    private static Typeface bold, regular;
    /**
     * The parameter shadows the static field, so the cache is reached through the class name. On
     * any load failure the system sans-serif is returned. That fallback is not cached, so the next
     * call tries the asset again.
     */
    private static Typeface font(Context c, boolean bold) {
        try { if (bold){if(TwistedLogin.bold==null)TwistedLogin.bold=Typeface.createFromAsset(c.getAssets(),"fonts/Inter_bold.ttf");return TwistedLogin.bold;}if(TwistedLogin.regular==null)TwistedLogin.regular=Typeface.createFromAsset(c.getAssets(),"fonts/Inter.ttf");return TwistedLogin.regular; } catch (Exception e) { return Typeface.create("sans-serif",bold?Typeface.BOLD:Typeface.NORMAL); }
    }
/**
 * Resolves an id by its resource entry name at runtime rather than through a compiled R constant.
 */
private static View find(Activity a,String n){return a.findViewById(a.getResources().getIdentifier(n,"id",a.getPackageName()));}

    /**
     * Rounds with Math.round. For positive values this matches dp: 7 dp at density 1.5 gives
     * round(10.5) = 11.
     */
    public static int styleDp(Context c,float v){ return Math.round(v*c.getResources().getDisplayMetrics().density); }
    /**
     * Returns null when no drawable of that name exists, because getIdentifier then yields 0.
     */
    private static Drawable drawable(Context c,String n){ int id=c.getResources().getIdentifier(n,"drawable",c.getPackageName()); return id==0?null:c.getResources().getDrawable(id); }
    /**
     * Calls the static cached(Context) method of a class loaded by name and parses the String it
     * returns. A missing class or method, a null string or bad JSON all give null. Every reader
     * below then falls back to its default, because calling getJSONObject on null throws inside
     * their try blocks.
     */
    private static JSONObject cache(Context c){ try{ return new JSONObject((String)Class.forName("com.tv.hdobox.branding.LoginBranding").getMethod("cached",Context.class).invoke(null,c)); }catch(Exception e){ return null; } }
    /**
     * Reads theme.colors[k]. theme.enabled defaults to true, and false forces the fallback. A
     * missing key or an unparsable colour also gives the fallback. Example:
     * {"theme":{"colors":{"text":"#FFFFFF"}}} yields white for "text", and "#F2F2F2" stays the
     * fallback for any absent key.
     */
    private static int col(JSONObject c,String k,String f){ try{ if(!c.getJSONObject("theme").optBoolean("enabled",true)) return Color.parseColor(f); return Color.parseColor(c.getJSONObject("theme").getJSONObject("colors").getString(k)); }catch(Exception e){ return Color.parseColor(f); } }
    /**
     * Reads login[k] trimmed. An empty or whitespace-only value, or a missing login object,
     * returns f.
     */
    private static String label(JSONObject c,String k,String f){ try{ String s=c.getJSONObject("login").optString(k,"").trim(); return s.length()>0?s:f; }catch(Exception e){ return f; } }
    /**
     * Reaches the same result as col through a different code path. The style* methods use this
     * one.
     */
    private static int styleColor(JSONObject c,String k,String f){
        try{ JSONObject t=c.getJSONObject("theme"); return t.optBoolean("enabled",true)?Color.parseColor(t.getJSONObject("colors").getString(k)):Color.parseColor(f);}catch(Exception e){return Color.parseColor(f);}
    }
    /**
     * setTextSize(float) takes sp. Font padding is turned off so the sizes and margins set by
     * callers line up exactly.
     */
    private static TextView text(Context c,String s,float sp,int color,boolean bold){ TextView t=new TextView(c); t.setText(s); t.setTextSize(sp); t.setTypeface(font(c,bold)); t.setTextColor(color); t.setIncludeFontPadding(false); return t; }
    /**
     * Uses a 7 dp corner radius. A width of 0 or less leaves the shape with no stroke at all.
     */
    private static GradientDrawable shape(Context c,int fill,int stroke,int width){ GradientDrawable d=new GradientDrawable(); d.setColor(fill); d.setCornerRadius(dp(c,7)); if(width>0)d.setStroke(dp(c,width),stroke); return d; }
    /**
     * StateListDrawable uses the first state set that matches, so focused and pressed come first
     * with a 2 dp ring in the focused colour. The empty set matches everything and must stay last,
     * giving a 1 dp border in the stroke colour.
     */
    private static StateListDrawable focus(Context c,int fill,int stroke,int focused){ StateListDrawable d=new StateListDrawable(); d.addState(new int[]{android.R.attr.state_focused},shape(c,fill,focused,2)); d.addState(new int[]{android.R.attr.state_pressed},shape(c,fill,focused,2)); d.addState(new int[0],shape(c,fill,stroke,1)); return d; }
    /**
     * Depth-first search for the first plain TextView whose text exactly equals the given string.
     * EditText and Button are excluded because both are TextView subclasses. Returns null when
     * nothing matches.
     */
    private static TextView findText(View v,String text){ if(v instanceof TextView && !(v instanceof EditText) && !(v instanceof Button) && text.contentEquals(((TextView)v).getText())) return (TextView)v; if(v instanceof ViewGroup)for(int i=0;i<((ViewGroup)v).getChildCount();i++){ TextView r=findText(((ViewGroup)v).getChildAt(i),text); if(r!=null)return r; } return null; }
    private static void detach(View v){ if(v!=null&&v.getParent() instanceof ViewGroup)((ViewGroup)v.getParent()).removeView(v); }
    /**
     * Builds LinearLayout params with only a top margin, given in dp.
     */
    private static LinearLayout.LayoutParams lp(int w,int h,int top,Context c){ LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(w,h); p.topMargin=dp(c,top); return p; }
    /**
     * Sets elevation to 0 through reflection. If setElevation cannot be found or invoked, the
     * exception is dropped and nothing changes.
     */
    private static void elevation(View v){ try{ View.class.getMethod("setElevation",float.class).invoke(v,0f); }catch(Exception ignored){} }
    /**
     * Unlike shape, always sets a stroke. A width of 0 gives a zero-pixel stroke.
     */
    private static GradientDrawable styleShape(Context c,int fill,int stroke,int width){ GradientDrawable d=new GradientDrawable(); d.setColor(fill); d.setCornerRadius(styleDp(c,7)); d.setStroke(styleDp(c,width),stroke); return d; }

    /**
     * Full-screen busy overlay added by begin. Its tag lets begin, failed, close, focusUsername
     * and decorate find it. Because it is clickable and focusable, it takes touches and D-pad
     * focus away from the hidden form underneath.
     */
    static final class BusyPane extends FrameLayout {
        final TextView title,description,status,foot; final SpinnerView spinner; final ImageView image;
        BusyPane(Activity a){
            super(a); setTag("twisted-session-busy"); setClickable(true); setFocusable(true); setFocusableInTouchMode(true);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
            // Uses the same 620 dp width breakpoint as install and cover, so the pane matches the
            // form's layout.
            boolean wide=a.getResources().getConfiguration().screenWidthDp>=620;
            title=text(a,"Restoring your session\u2026",wide?38:28,Color.WHITE,true);
            description=text(a,"Getting everything ready for you.",wide?20:17,Color.WHITE,false);
            status=text(a,"Reconnecting to your service",wide?18:16,Color.WHITE,false);
            foot=text(a,"You\u2019ll be taken to your home page automatically.",wide?15:14,Color.WHITE,false);
            spinner=new SpinnerView(a); image=new ImageView(a); image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            LinearLayout row=new LinearLayout(a); row.setOrientation(wide?LinearLayout.HORIZONTAL:LinearLayout.VERTICAL); row.setGravity(Gravity.CENTER); row.setPadding(dp(a,32),dp(a,20),dp(a,32),dp(a,20));
            // When wide, the logo height is screen height minus 40 dp, clamped to 240..480. For
            // example, 720 gives 680, capped to 480, and 200 gives 160, raised to 240. When narrow
            // it is a fixed 190 dp. The 1.06 : 1 weights give the logo about 51% of the row.
            int logo=wide?Math.min(480,Math.max(240,a.getResources().getConfiguration().screenHeightDp-40)):190; LinearLayout.LayoutParams ilp=new LinearLayout.LayoutParams(wide?0:ViewGroup.LayoutParams.MATCH_PARENT,dp(a,logo),wide?1.06f:0f); ilp.rightMargin=wide?dp(a,32):0; ilp.bottomMargin=wide?0:dp(a,24); row.addView(image,ilp);
            LinearLayout copy=new LinearLayout(a); copy.setOrientation(LinearLayout.VERTICAL); copy.addView(title,lp(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,0,a)); copy.addView(description,lp(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,14,a));
            LinearLayout line=new LinearLayout(a); line.setGravity(Gravity.CENTER_VERTICAL); line.addView(spinner,new LinearLayout.LayoutParams(dp(a,42),dp(a,42))); LinearLayout.LayoutParams sp=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1f); sp.leftMargin=dp(a,18); line.addView(status,sp); copy.addView(line,lp(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,34,a)); copy.addView(foot,lp(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,28,a));
            row.addView(copy,new LinearLayout.LayoutParams(wide?0:ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,wide?1f:0f));
            addView(row,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.CENTER));
            setContentDescription("Restoring your session. Reconnecting to your service."); setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
            // The constructor receives an Activity, which theme later relies on when it casts
            // getContext().
            theme(cache(a));
        }
        /**
         * Applies branding colours and copies the drawable currently shown in the screen's useLogo
         * ImageView. That leaves the pane blank where that view is absent or is not an ImageView.
         */
        void theme(JSONObject c){ title.setTextColor(col(c,"text","#F2F2F2")); description.setTextColor(col(c,"muted_text","#9CA3AF")); status.setTextColor(col(c,"text","#F2F2F2")); foot.setTextColor(col(c,"muted_text","#9CA3AF")); spinner.colour=col(c,"loading_bar","#FF7A00"); spinner.invalidate(); View logo=find((Activity)getContext(),"useLogo"); if(logo instanceof ImageView)image.setImageDrawable(((ImageView)logo).getDrawable()); }
    }
    /**
     * Rotating arc spinner that redraws itself every animation frame for as long as it stays
     * attached and visible.
     */
    static final class SpinnerView extends View {
        /**
         * lastColour, lastWidth and lastHeight record what the current gradient was built for, so
         * onDraw rebuilds it only when the colour or the view size changes.
         */
        final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG); final RectF rect=new RectF(); SweepGradient gradient; int colour=0xFFFF7A00,lastColour,lastWidth,lastHeight; long started; boolean attached;
        SpinnerView(Context c){ super(c); setFocusable(false); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }
        /**
         * Resetting started makes each attach begin the rotation from the same angle.
         */
        @Override protected void onAttachedToWindow(){ super.onAttachedToWindow(); attached=true; started=SystemClock.uptimeMillis(); invalidate(); }
        @Override protected void onDetachedFromWindow(){ attached=false; super.onDetachedFromWindow(); }
        /**
         * onDraw stops posting frames while hidden, so becoming visible again has to restart the
         * loop with invalidate.
         */
        @Override protected void onVisibilityChanged(View changedView,int visibility){ super.onVisibilityChanged(changedView,visibility); if(visibility==VISIBLE)invalidate(); }
        @Override protected void onWindowVisibilityChanged(int visibility){ super.onWindowVisibilityChanged(visibility); if(visibility==VISIBLE)invalidate(); }
        /**
         * The radius is half the smaller side minus 3 dp, so the 3 dp stroke stays inside the
         * bounds. The gradient runs from the colour with its alpha cleared, up to full colour
         * between 0.68 and 0.76, then back to clear, giving the 274-degree arc a fading tail. The
         * angle is elapsed milliseconds modulo 1000 times 0.36, which is one turn per second,
         * minus 90. At 250 ms that gives 90 - 90 = 0 degrees.
         */
        @Override protected void onDraw(Canvas canvas){ super.onDraw(canvas); float cx=getWidth()/2f,cy=getHeight()/2f,r=Math.max(0,Math.min(cx,cy)-dp(getContext(),3)); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(getContext(),3)); paint.setStrokeCap(Paint.Cap.ROUND); rect.set(cx-r,cy-r,cx+r,cy+r); if(gradient==null||lastColour!=colour||lastWidth!=getWidth()||lastHeight!=getHeight()){int clear=colour&0x00FFFFFF;gradient=new SweepGradient(cx,cy,new int[]{clear,colour,colour,clear},new float[]{0f,.68f,.76f,1f}); lastColour=colour;lastWidth=getWidth();lastHeight=getHeight();} paint.setShader(gradient); canvas.save(); canvas.rotate(((SystemClock.uptimeMillis()-started)%1000)*.36f-90,cx,cy); canvas.drawArc(rect,0,274,false,paint); canvas.restore(); paint.setShader(null); if(attached&&isShown()&&getWindowVisibility()==VISIBLE)postInvalidateOnAnimation(); }
    }


    /**
     * Password-visibility toggle that draws a left divider, an eye outline and pupil, and a slash
     * whose length follows the slash field from 0 to 1.
     */
    static final class EyeView extends View {
        final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); ValueAnimator animator; float slash; int ink=0xFFFFFFFF,line=0xFF68707B,focus=0xFFFF9D00; EyeView(Context c){super(c);setMinimumWidth(dp(c,48));}
        /**
         * Animates from the current slash value, so reversing halfway continues from where the
         * slash is. Any running animator is cancelled first, so two never fight over slash.
         */
        void animateVisibility(boolean show){ if(animator!=null)animator.cancel(); animator=ValueAnimator.ofFloat(slash,show?1f:0f); animator.setDuration(150); animator.addUpdateListener(a->{slash=(Float)a.getAnimatedValue();invalidate();}); animator.start(); }
        /**
         * Cancelling stops the update listener from calling invalidate on a detached view.
         */
        @Override protected void onDetachedFromWindow(){ if(animator!=null)animator.cancel(); super.onDetachedFromWindow(); }
        /**
         * The eye is two quadratic curves with control points 2h above and below the centre, where
         * w = 12 dp and h = 7 dp. The slash starts at (cx - w + 1dp, cy - h) and grows toward (cx
         * + w - 1dp, cy + h). At slash 0.5 it ends exactly at (cx, cy).
         */
        @Override protected void onDraw(Canvas c){ super.onDraw(c); float cx=getWidth()/2f,cy=getHeight()/2f,w=dp(getContext(),12),h=dp(getContext(),7); paint.setStrokeWidth(dp(getContext(),1.5f)); paint.setStyle(Paint.Style.STROKE); paint.setColor(line); c.drawLine(0,dp(getContext(),8),0,getHeight()-dp(getContext(),8),paint); paint.setColor(ink); Path p=new Path(); p.moveTo(cx-w,cy); p.quadTo(cx,cy-h*2,cx+w,cy); p.quadTo(cx,cy+h*2,cx-w,cy); c.drawPath(p,paint); c.drawCircle(cx,cy,dp(getContext(),3),paint); if(slash>0){paint.setStrokeCap(Paint.Cap.ROUND); c.drawLine(cx-w+dp(getContext(),1),cy-h,cx-w+dp(getContext(),1)+(w*2-dp(getContext(),2))*slash,cy-h+h*2*slash,paint);} }
    }
    /**
     * Draws a 12 dp-radius outlined circle, with a check mark inside when done is true. cover
     * creates it with done false.
     */
    static final class StageView extends View {
        final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); int colour; boolean done; StageView(Context c,int colour,boolean done){super(c);this.colour=colour;this.done=done;} @Override protected void onDraw(Canvas canvas){ float cx=getWidth()/2f,cy=getHeight()/2f,r=dp(getContext(),12); paint.setColor(colour); paint.setStrokeWidth(dp(getContext(),1.5f)); paint.setStyle(Paint.Style.STROKE); canvas.drawCircle(cx,cy,r,paint); if(done){ Path p=new Path(); p.moveTo(cx-.45f*r,cy); p.lineTo(cx-.1f*r,cy+.3f*r); p.lineTo(cx+.45f*r,cy-.3f*r); canvas.drawPath(p,paint); } }
    }
    /**
     * Compact status, a spinner above a label, that begin adds near the bottom in manual mode. Its
     * tag is what failed, close and focusUsername look for.
     */
    static final class ManualStatus extends LinearLayout {
        final SpinnerView spinner; final TextView label;
        ManualStatus(Activity a){super(a);setTag("twisted-login-status");setOrientation(VERTICAL);setGravity(Gravity.CENTER_HORIZONTAL);setFocusable(false);setClickable(false);setPadding(dp(a,16),0,dp(a,16),0);spinner=new SpinnerView(a);addView(spinner,new LayoutParams(dp(a,36),dp(a,36)));label=text(a,"Connecting to your service\u2026",16,Color.WHITE,false);label.setGravity(Gravity.CENTER);addView(label,lp(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,8,a));setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);theme(cache(a));}
        /**
         * Uses the same branding keys and fallbacks as BusyPane.theme, so both overlays match.
         */
        void theme(JSONObject c){label.setTextColor(col(c,"text","#F2F2F2"));spinner.colour=col(c,"loading_bar","#FF7A00");spinner.invalidate();}
    }


    /**
     * Rebuilds the sign-in layout in place. If any of the username, password, login or logo views
     * is missing, it returns without changing anything. The loading bar is optional. Any
     * exception, including a cast failure when the form's parent is not a LinearLayout, is logged
     * and the rest of the steps are skipped.
     */
    public static void install(Activity a) {
        try {
            EditText password = (EditText) find(a, "hax_password"), user = (EditText) find(a, "hax_username");
            Button login = (Button) find(a, "hax_login"); ImageView logo = (ImageView) find(a, "useLogo");
            ProgressBar loading = (ProgressBar) find(a, "hax_loading");
            if (password == null || user == null || login == null || logo == null) return;
            // The form is taken to be the username field's parent, and the shell is the form's
            // parent. The new row is later added to the shell.
            LinearLayout form = (LinearLayout) user.getParent(); ViewGroup shell = (ViewGroup) form.getParent();
            // Reuses existing title and subtitle views when their text matches exactly, trailing
            // spaces included. Otherwise new views are created.
            TextView existingTitle = findText(form, "Sign in to continue"); TextView existingSubtitle = findText(form, "Enter service account details                 ");
            TextView title = existingTitle != null ? existingTitle : text(a, "Welcome back", 44, Color.WHITE, true); TextView subtitle = existingSubtitle != null ? existingSubtitle : text(a, "Sign in to your service", 20, 0xFFA1A7B3, false);
            // These tags are how decorate, styleForm, begin and failed find the pieces later.
            // removeAllViews empties the form so the fields can be added back in a fixed order.
            title.setTag("twisted-heading"); subtitle.setTag("twisted-description"); form.setTag("twisted-form"); detach(logo); detach(form); form.removeAllViews();
            form.setBackgroundColor(Color.TRANSPARENT); form.setPadding(0, 0, 0, 0); form.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT); elevation(form);
            title.setText("Welcome back"); subtitle.setText("Sign in to your service"); form.addView(title, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, a)); form.addView(subtitle, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 10, a));
            TextView usernameLabel = text(a, "Username", 16, Color.WHITE, true); usernameLabel.setTag("twisted-field-label"); form.addView(usernameLabel, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 28, a));
            // Compound drawables are cleared so no icon takes space inside the 50 dp field.
            user.setTag("twisted-user"); user.setHint("Enter your username"); user.setCompoundDrawables(null, null, null, null); user.setPadding(dp(a, 16), 0, dp(a, 16), 0); form.addView(user, lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(a, 50), 7, a));
            TextView passwordLabel = text(a, "Password", 16, Color.WHITE, true); passwordLabel.setTag("twisted-pass-label"); form.addView(passwordLabel, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 23, a));
            LinearLayout passwordRow = new LinearLayout(a); passwordRow.setTag("twisted-password-row"); passwordRow.setGravity(Gravity.CENTER_VERTICAL); form.addView(passwordRow, lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(a, 50), 7, a));
            // The password field takes all the row width left over after the 56 dp eye, through
            // weight 1 and width 0.
            password.setTag("twisted-pass"); password.setHint("Enter your password"); password.setCompoundDrawables(null, null, null, null); password.setPadding(dp(a, 16), 0, dp(a, 10), 0); passwordRow.addView(password, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            // A fixed id is needed so the focus-navigation calls below can refer to the eye. It is
            // not focusable in touch mode, so tapping it does not move focus away from the field.
            EyeView eye = new EyeView(a); eye.setId(0x00F09801); eye.setTag("twisted-password-eye"); eye.setContentDescription("Show password"); eye.setFocusable(true); eye.setFocusableInTouchMode(false); passwordRow.addView(eye, new LinearLayout.LayoutParams(dp(a, 56), ViewGroup.LayoutParams.MATCH_PARENT));
            // Wires D-pad navigation: right from the password goes to the eye, and from the eye
            // left, up and down lead to password, username and the login button.
            password.setNextFocusRightId(eye.getId()); eye.setNextFocusLeftId(password.getId()); eye.setNextFocusUpId(user.getId()); eye.setNextFocusDownId(login.getId());
            // The listener keeps the shown state itself. The cursor selection is read before the
            // transformation changes and restored afterwards, clamped to the text length, so the
            // caret stays in place. The content description and the slash animation follow the new
            // state.
            eye.setOnClickListener(new View.OnClickListener() { boolean shown; @Override public void onClick(View v) { int s = password.getSelectionStart(), e = password.getSelectionEnd(); shown = !shown; password.setTransformationMethod(shown ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance()); if (s >= 0 && e >= 0) password.setSelection(Math.min(s, password.length()), Math.min(e, password.length())); eye.setSelected(shown); eye.setContentDescription(shown ? "Hide password" : "Show password"); eye.animateVisibility(shown); } });
            login.setTag("twisted-sign-in"); login.setCompoundDrawables(null, null, null, null); login.setAllCaps(false); login.setText("Sign In"); form.addView(login, lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(a, 54), 24, a)); elevation(login);
            // The loading bar stays in the hierarchy, so lookups by its name still work, but it is
            // GONE, 0×0 and has a transparent drawable, so it never shows.
            if (loading != null) { loading.setIndeterminateDrawable(new ColorDrawable(Color.TRANSPARENT)); loading.setVisibility(View.GONE); form.addView(loading, new LinearLayout.LayoutParams(0, 0)); }
            // Empty and GONE until failed fills it with failureMessage.
            TextView error = text(a, "", 16, Color.WHITE, false); error.setTag("twisted-login-error"); error.setVisibility(View.GONE); form.addView(error, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 12, a));
            // The initial orientation comes from the configuration width, 620 dp or more. The
            // layout listener below then switches based on the row's measured pixel width.
            LinearLayout row = new LinearLayout(a); row.setTag("twisted-login-row"); row.setGravity(Gravity.CENTER); boolean landscape = a.getResources().getConfiguration().screenWidthDp >= 620; row.setOrientation(landscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
            // Zero widths with weights of 1.06 and 1 split a wide row about 51.5% to 48.5% between
            // logo and form. A narrow row stacks a 210 dp logo above the full-width form.
            int logoHeight = landscape ? Math.min(480, Math.max(240, a.getResources().getConfiguration().screenHeightDp - 40)) : 210; LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(landscape ? 0 : ViewGroup.LayoutParams.MATCH_PARENT, dp(a, logoHeight), landscape ? 1.06f : 0); logoParams.rightMargin = landscape ? dp(a, 32) : 0; logoParams.bottomMargin = landscape ? 0 : dp(a, 24); row.addView(logo, logoParams); row.addView(form, new LinearLayout.LayoutParams(landscape ? 0 : ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, landscape ? 1 : 0));
            title.setTextSize(landscape ? 44 : 32); subtitle.setTextSize(landscape ? 20 : 17); shell.addView(row, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)); shell.setMinimumHeight(0); shell.setPadding(dp(a, 32), dp(a, 20), dp(a, 32), dp(a, 20));
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER); logo.setBackgroundColor(Color.TRANSPARENT);
            View decorRoot = a.findViewById(android.R.id.content);
            // Re-lays out when the measured row width crosses 556 dp. The first and lastWide guard
            // lets only the first call or an actual change apply, because setLayoutParams triggers
            // another layout pass and would otherwise call back in a loop. Example: 1200 px at
            // density 2 is 600 dp, which counts as wide.
            row.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                boolean first = true, lastWide;
                @Override public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    boolean wide = right - left >= dp(a, 556);
                    if (!first && wide == lastWide) return;
                    first = false; lastWide = wide;
                    row.setOrientation(wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
                    LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(wide ? 0 : ViewGroup.LayoutParams.MATCH_PARENT, dp(a, wide ? Math.min(480, Math.max(240, a.getResources().getConfiguration().screenHeightDp - 40)) : 210), wide ? 1.06f : 0); ilp.rightMargin = wide ? dp(a, 32) : 0; ilp.bottomMargin = wide ? 0 : dp(a, 24);
                    logo.setLayoutParams(ilp); form.setLayoutParams(new LinearLayout.LayoutParams(wide ? 0 : ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, wide ? 1 : 0));
                    title.setTextSize(wide ? 44 : 32); subtitle.setTextSize(wide ? 20 : 17);
                }
            });
            // Applies branding to the whole content view once the tagged views exist.
            decorate(decorRoot, cache(a));
        } catch (Exception e) { Log.e("TWISTED-Login", "Unable to apply login layout", e); }
    }

    /**
     * Focused and pressed states get an accent fill, a 2 dp focus ring and on_accent text. The
     * default state gets a surface fill with a 1 dp neutral border and normal text. The same state
     * arrays drive both the background and the ColorStateList, so text and fill always change
     * together.
     */
    public static void styleButton(Button button,JSONObject c){Context a=button.getContext();int accent=styleColor(c,"accent","#FF7A00"),focus=styleColor(c,"focus_border","#FF9D00"),panel=styleColor(c,"surface","#16191E"),border=styleColor(c,"neutral_border","#68707B"),text=styleColor(c,"text","#F2F2F2"),dark=styleColor(c,"on_accent","#111111");int[][] s={{android.R.attr.state_focused},{android.R.attr.state_pressed},{}};StateListDrawable d=new StateListDrawable();d.addState(s[0],styleShape(a,accent,focus,2));d.addState(s[1],styleShape(a,accent,focus,2));d.addState(s[2],styleShape(a,panel,border,1));button.setBackground(d);button.setTextColor(new ColorStateList(s,new int[]{dark,dark,text}));button.setTextSize(21);button.setAllCaps(false);button.setStateListAnimator(null);button.setMinimumHeight(styleDp(a,54));ViewGroup.LayoutParams p=button.getLayoutParams();if(p!=null){p.height=styleDp(a,54);button.setLayoutParams(p);} }
    /**
     * Looks a label up by tag and gives it the colour and the bold font.
     */
    private static void styleLabel(View root,String tag,int color){View v=root.findViewWithTag(tag);if(v instanceof TextView){TextView t=(TextView)v;t.setTextColor(color);t.setTypeface(font(v.getContext(),true));}}
    /**
     * Colours the tagged views from the branding object and can be called again with new branding.
     * Each view is looked up and skipped when absent, so a partial layout is styled as far as it
     * exists.
     */
    public static void decorate(View root, JSONObject c) {
        try {
            Context context = root.getContext();
            View container = root;
            // When given the activity content root, works on its first child, and clears that
            // child's first child's background only if its class is exactly View and not a
            // subclass.
            if (root.getId() == android.R.id.content && root instanceof ViewGroup && ((ViewGroup) root).getChildCount() > 0) container = ((ViewGroup) root).getChildAt(0);
            if (container instanceof ViewGroup && ((ViewGroup) container).getChildCount() > 0) {
                View first = ((ViewGroup) container).getChildAt(0);
                if (first.getClass() == View.class) first.setBackgroundColor(Color.TRANSPARENT);
            }
            int textColor = col(c, "text", "#F2F2F2"), subtitleColor = col(c, "muted_text", "#9CA3AF");
            int surface = col(c, "surface", "#16191E"), neutral = col(c, "neutral_border", "#68707B"), accent = col(c, "accent", "#FF7A00");
            int focus = col(c, "focus_border", "#FF9D00"), dark = col(c, "on_accent", "#111111");
            View loginRow = root.findViewWithTag("twisted-login-row"), form = root.findViewWithTag("twisted-form");
            if (loginRow != null) loginRow.setBackgroundColor(Color.TRANSPARENT); if (form != null) { form.setBackgroundColor(Color.TRANSPARENT); elevation(form); }
            // Makes every direct child of the row transparent, which covers both the logo and the
            // form.
            if (loginRow instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) loginRow).getChildCount(); i++) ((ViewGroup) loginRow).getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
            TextView title = (TextView) root.findViewWithTag("twisted-heading"), subtitle = (TextView) root.findViewWithTag("twisted-description");
            if (title != null) {
                String heading = label(c, "heading", "Welcome back");
                // Branding that still carries the original heading text is replaced by the new
                // default.
                if (heading.equalsIgnoreCase("Sign in to continue")) heading = "Welcome back";
                title.setText(heading); title.setTypeface(font(context, true)); title.setTextColor(textColor); title.setIncludeFontPadding(false);
            }
            // A description beginning with the original subtitle text is likewise replaced with
            // the default.
            if (subtitle != null) { String copy = label(c, "description", "Sign in to your service"); if (copy.startsWith("Enter service account details")) copy = "Sign in to your service"; subtitle.setText(copy); subtitle.setTypeface(font(context, false)); subtitle.setTextColor(subtitleColor); subtitle.setIncludeFontPadding(false); }
            styleLabel(root,"twisted-field-label",textColor); styleLabel(root,"twisted-pass-label",textColor);
            View user = root.findViewWithTag("twisted-user"), pass = root.findViewWithTag("twisted-pass"); View passwordRow = root.findViewWithTag("twisted-password-row"); View submit = root.findViewWithTag("twisted-sign-in");
            View[] fields = { user, pass };
            for (View view : fields) if (view instanceof EditText) { EditText field = (EditText) view; field.setTypeface(font(context, false)); field.setTextSize(17); field.setTextColor(textColor); field.setHintTextColor(subtitleColor); field.setCompoundDrawables(null, null, null, null); }
            // The username field draws its own box. The password field gets a transparent fill and
            // border, because the password row draws the shared box around both the field and the
            // eye.
            if (user != null) user.setBackgroundDrawable(focus(context, surface, neutral, focus));
            if (pass != null) pass.setBackgroundDrawable(focus(context, Color.TRANSPARENT, Color.TRANSPARENT, focus));
            if (passwordRow != null) passwordRow.setBackgroundDrawable(shape(context, surface, neutral, 1));
            View eye = root.findViewWithTag("twisted-password-eye"); if(eye instanceof EyeView){EyeView ev=(EyeView)eye;ev.ink=textColor;ev.line=neutral;ev.focus=focus;ev.setBackgroundDrawable(focus(context,Color.TRANSPARENT,Color.TRANSPARENT,focus));ev.invalidate();}
            if (submit instanceof Button) {
                // Text is replaced only while the button is enabled, so a disabled button keeps
                // its current text. Any casing of "SIGN IN" becomes "Sign In".
                Button button = (Button) submit; if (button.isEnabled()) { String value = label(c, "button_text", "Sign In"); button.setText(value.equalsIgnoreCase("SIGN IN") ? "Sign In" : value); }
                // setLetterSpacing is called reflectively, and a failure leaves the spacing
                // unchanged.
                button.setTypeface(font(context, true)); button.setTextSize(21); button.setAllCaps(false); try { TextView.class.getMethod("setLetterSpacing", float.class).invoke(button, 0f); } catch (Exception ignored) {}
                // Using the accent for both fill and border makes the unfocused button one solid
                // shape, and only the focused state adds the focus ring.
                button.setTextColor(dark); button.setCompoundDrawables(null, null, null, null); button.setBackgroundDrawable(focus(context, accent, accent, focus)); elevation(button);
            }
            View busy=root.findViewWithTag("twisted-session-busy");if(busy instanceof BusyPane)((BusyPane)busy).theme(c);
            View status=root.findViewWithTag("twisted-login-status");if(status instanceof ManualStatus)((ManualStatus)status).theme(c);
            View err=root.findViewWithTag("twisted-login-error"); if(err instanceof TextView)((TextView)err).setTextColor(col(c,"error","#FF6B6B"));
        } catch (Exception e) { Log.w("TWISTED-Login", "Keeping available branding", e); }
        // Runs after the try block, even when styling above threw. It restyles the same views
        // again by type, so where both touch a view, its backgrounds and colours are the ones that
        // remain.
        styleForm(root,c);
    }

    /**
     * Focused and pressed states get a 2 dp focus ring, and the default state a 1 dp neutral
     * border, all on a surface fill. The minimum height is 50 dp.
     */
    public static void styleField(EditText field,JSONObject c){Context a=field.getContext();int surface=styleColor(c,"surface","#16191E"),border=styleColor(c,"neutral_border","#68707B"),focus=styleColor(c,"focus_border","#FF9D00");StateListDrawable d=new StateListDrawable();d.addState(new int[]{android.R.attr.state_focused},styleShape(a,surface,focus,2));d.addState(new int[]{android.R.attr.state_pressed},styleShape(a,surface,focus,2));d.addState(new int[0],styleShape(a,surface,border,1));field.setBackground(d);field.setTextColor(styleColor(c,"text","#F2F2F2"));field.setHintTextColor(styleColor(c,"muted_text","#9CA3AF"));field.setTextSize(17);field.setMinimumHeight(styleDp(a,50));}
    public static void styleLabel(TextView label,JSONObject c){label.setTextSize(16);label.setTextColor(styleColor(c,"text","#F2F2F2"));}
    public static void styleHeading(TextView heading,JSONObject c){heading.setTextSize(44);heading.setTextColor(styleColor(c,"text","#F2F2F2"));}
    /**
     * Recognises the password row only when its direct children include an EditText and an
     * EyeView, the latter matched by class name. The row gets the bordered box and the field is
     * styled normally. The field's background is then replaced with a transparent fill, so only
     * its focus ring shows inside the row. Returns false, changing nothing, when either child is
     * missing.
     */
    private static boolean stylePasswordRow(ViewGroup row,JSONObject c){EditText input=null;boolean eye=false;for(int i=0;i<row.getChildCount();i++){View v=row.getChildAt(i);if(v instanceof EditText)input=(EditText)v;if(v.getClass().getName().equals("com.tv.hdobox.TwistedLogin$EyeView"))eye=true;}if(input==null||!eye)return false;Context a=row.getContext();int surface=styleColor(c,"surface","#16191E"),border=styleColor(c,"neutral_border","#68707B"),focus=styleColor(c,"focus_border","#FF9D00");row.setBackground(styleShape(a,surface,border,1));styleField(input,c);StateListDrawable d=new StateListDrawable();d.addState(new int[]{android.R.attr.state_focused},styleShape(a,Color.TRANSPARENT,focus,2));d.addState(new int[]{android.R.attr.state_pressed},styleShape(a,Color.TRANSPARENT,focus,2));d.addState(new int[0],styleShape(a,Color.TRANSPARENT,Color.TRANSPARENT,0));input.setBackground(d);return true;}
    /**
     * Fills the given overlay with a transition screen: logo, heading, subtitle, an unfinished
     * stage circle with a label, and an empty bordered track 16 dp high. The overlay is cleared
     * first, so repeated calls do not stack content. If no logo is passed, a drawable is looked up
     * by name, and the image stays blank when that is also missing.
     */
    public static void cover(Activity activity, FrameLayout overlay, Drawable logo) {
        try {
            JSONObject theme = cache(activity);
            int textColor = col(theme, "text", "#F2F2F2"), subtitleColor = col(theme, "muted_text", "#9CA3AF");
            boolean landscape = activity.getResources().getConfiguration().screenWidthDp >= 620;
            overlay.removeAllViews();
            LinearLayout row = new LinearLayout(activity); row.setOrientation(landscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL); row.setGravity(Gravity.CENTER); row.setPadding(dp(activity, 32), dp(activity, 20), dp(activity, 32), dp(activity, 20));
            ImageView image = new ImageView(activity); image.setScaleType(ImageView.ScaleType.FIT_CENTER); image.setImageDrawable(logo == null ? drawable(activity, "src_assets_icon_app") : logo);
            int logoHeight = landscape ? Math.min(480, Math.max(240, activity.getResources().getConfiguration().screenHeightDp - 40)) : 210;
            LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(landscape ? 0 : ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, logoHeight), landscape ? 1.06f : 0); logoParams.rightMargin = landscape ? dp(activity, 32) : 0;
            row.addView(image, logoParams);
            LinearLayout copy = new LinearLayout(activity); copy.setOrientation(LinearLayout.VERTICAL); row.addView(copy, new LinearLayout.LayoutParams(landscape ? 0 : ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, landscape ? 1 : 0));
            copy.addView(text(activity, "Getting things\nready", landscape ? 44 : 32, textColor, true));
            TextView subtitle = text(activity, "Connecting your entertainment.", landscape ? 20 : 17, subtitleColor, false); copy.addView(subtitle, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 10, activity));
            LinearLayout progress = new LinearLayout(activity); progress.setGravity(Gravity.CENTER_VERTICAL);
            StageView circle = new StageView(activity, subtitleColor, false);
            progress.addView(circle, new LinearLayout.LayoutParams(dp(activity, 28), dp(activity, 28)));
            TextView progressLabel = text(activity, "Starting your app…", 17, subtitleColor, false); LinearLayout.LayoutParams progressLp = lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0, activity); progressLp.weight = 1; progressLp.leftMargin = dp(activity, 16);
            progress.addView(progressLabel, progressLp); copy.addView(progress, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 28, activity));
            View track = new View(activity); track.setBackgroundDrawable(shape(activity, col(theme, "surface", "#16191E"), col(theme, "neutral_border", "#68707B"), 1));
            copy.addView(track, lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 16), 28, activity));
            overlay.addView(row, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } catch (Exception e) { Log.w("TWISTED-Login", "Transition fallback", e); }
    }

    /**
     * Posted so it runs after the pending layout. It skips focusing when the activity is
     * finishing, the field is hidden, the login button is disabled, or either overlay is present,
     * so it never takes focus away from an in-progress sign-in.
     */
    public static void focusUsername(Activity a){View u=find(a,"hax_username");if(u==null)return;u.post(new Runnable(){public void run(){if(a.isFinishing()||!u.isShown())return;View root=a.findViewById(android.R.id.content);View login=find(a,"hax_login");if(root==null||login==null||!login.isEnabled()||root.findViewWithTag("twisted-session-busy")!=null||root.findViewWithTag("twisted-login-status")!=null)return;u.requestFocus();}});}


    /**
     * Shows the in-progress state. It returns at once when either overlay already exists, so
     * repeated calls add only one.
     */
    public static void begin(Activity a,boolean manual){try{
        ViewGroup root=(ViewGroup)a.findViewById(android.R.id.content);
        if(root==null||root.findViewWithTag("twisted-session-busy")!=null||root.findViewWithTag("twisted-login-status")!=null)return;
        // Starts from the connection message, so a failure that no later call describes more
        // precisely still shows it.
        synchronized(loginErrors){loginErrors.put(a,LoginMessages.connection());}
        View error=root.findViewWithTag("twisted-login-error");if(error!=null)error.setVisibility(View.GONE);
        // Clearing focus and disabling the eye stop D-pad input from reaching the form while it is
        // covered.
        View row=root.findViewWithTag("twisted-login-row");if(row!=null)row.clearFocus();
        View eye=root.findViewWithTag("twisted-password-eye");if(eye!=null)eye.setEnabled(false);
        // With manual set, the form stays visible and a small status sits 20 dp above the
        // bottom. Otherwise the form is made INVISIBLE, which keeps its layout, and a full-screen
        // pane covers it and takes focus.
        if(manual){if(row!=null)row.setVisibility(View.VISIBLE);ManualStatus status=new ManualStatus(a);FrameLayout.LayoutParams p=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);p.bottomMargin=dp(a,20);root.addView(status,p);}
        else{if(row!=null)row.setVisibility(View.INVISIBLE);BusyPane pane=new BusyPane(a);root.addView(pane,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));pane.requestFocus();}
    }catch(Exception e){Log.w("TWISTED-Login","Session presentation unavailable",e);}}

    /**
     * Recursive by-type styling pass. A recognised password row is styled as a unit and its
     * children are not visited. Otherwise buttons and fields are styled, and other TextViews count
     * as headings when tagged so or at 28 sp or more (px divided by scaledDensity). Labels are
     * matched only by the exact texts "Username" and "Password".
     */
    public static void styleForm(View v,JSONObject c){if(v instanceof ViewGroup&&stylePasswordRow((ViewGroup)v,c))return;if(v instanceof Button)styleButton((Button)v,c);else if(v instanceof EditText)styleField((EditText)v,c);else if(v instanceof TextView){TextView t=(TextView)v;String tag=String.valueOf(t.getTag()),text=String.valueOf(t.getText());if(tag.equals("twisted-heading")||t.getTextSize()/v.getResources().getDisplayMetrics().scaledDensity>=28)styleHeading(t,c);else if(text.equals("Username")||text.equals("Password"))styleLabel(t,c);}if(v instanceof ViewGroup)for(int i=0;i<((ViewGroup)v).getChildCount();i++)styleForm(((ViewGroup)v).getChildAt(i),c);}

    /**
     * Stores whatever LoginMessages gives for the code. The latest report for an activity replaces
     * any earlier one.
     */
    public static void responseCode(Activity a,int code){try{synchronized(loginErrors){loginErrors.put(a,LoginMessages.response(code));}}catch(Exception ignored){}}
    /**
     * Missing "auth" or "status" keys are passed on as empty strings. A null json throws inside
     * the try, and nothing is stored.
     */
    public static void accountResponse(Activity a,JSONObject json){try{synchronized(loginErrors){loginErrors.put(a,LoginMessages.account(json.optString("auth",""),json.optString("status","")));}}catch(Exception ignored){}}

    /**
     * SecurityException maps to the verification message and IOException to the connection
     * message. Any other exception is reported with the same message as response code 200.
     */
    public static void connectionError(Activity a,Exception error){try{String message=error instanceof SecurityException?LoginMessages.verification():error instanceof IOException?LoginMessages.connection():LoginMessages.response(200);synchronized(loginErrors){loginErrors.put(a,message);}}catch(Exception ignored){}}

    /**
     * Falls back to a generic retry message when nothing, or an empty string, was stored for the
     * activity.
     */
    public static String failureMessage(Activity a){synchronized(loginErrors){String message=loginErrors.get(a);if(message==null||message.length()==0)message="Sign-in was not completed. Please try again.";return message;}}

    /**
     * Reverses begin: it removes both overlays, shows the form again, re-enables the eye, and
     * reveals the error text in the error colour. Focus on the login button is posted, so it
     * applies after the views just removed and shown have been laid out.
     */
    public static void failed(Activity a){try{ViewGroup root=(ViewGroup)a.findViewById(android.R.id.content);detach(root.findViewWithTag("twisted-session-busy"));detach(root.findViewWithTag("twisted-login-status"));View row=root.findViewWithTag("twisted-login-row");if(row!=null)row.setVisibility(View.VISIBLE);View eye=root.findViewWithTag("twisted-password-eye");if(eye!=null)eye.setEnabled(true);View error=root.findViewWithTag("twisted-login-error");if(error instanceof TextView){TextView t=(TextView)error;t.setText(failureMessage(a));t.setTextColor(col(cache(a),"error","#FF6B6B"));t.setVisibility(View.VISIBLE);t.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);}View login=find(a,"hax_login");if(login!=null)login.post(new Runnable(){public void run(){login.requestFocus();}});}catch(Exception e){Log.w("TWISTED-Login","Session message unavailable",e);}}

    /**
     * Removes both overlays and forgets the activity's stored message, so a later failedMessage
     * call returns the generic text.
     */
    public static void close(Activity a){View root=a.findViewById(android.R.id.content);if(root!=null){detach(root.findViewWithTag("twisted-session-busy"));detach(root.findViewWithTag("twisted-login-status"));}synchronized(loginErrors){loginErrors.remove(a);}}
}
