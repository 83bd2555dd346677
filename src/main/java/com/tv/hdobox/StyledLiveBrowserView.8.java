package com.tv.hdobox;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.view.View;
import android.widget.FrameLayout;

public final class StyledLiveBrowserView extends FrameLayout {

    final LiveStyleState state = new LiveStyleState();
    final LiveChannelStore real = new LiveChannelStore();
    final LiveDrawerIndex drawerIndex = new LiveDrawerIndex();
    boolean realMode = true;

    int background = 0xFF080D13;
    int surface = 0xFF111B23;
    int text = 0xFFEEEEEE;
    int muted = 0xFFAABAC6;
    int accent = 0xFFFF7A00;
    int focus = 0xFFFF7A00;
    int line = 0xFF53616C;
    int selected = 0xFF263540;
    int onAccent = 0xFF000000;
    int providerBoxHeight;
    int channelHeight;
    int numberWidth;

    final TextPaint numbers = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    final ToolChip categories;
    final ToolChip provider;

    final class Row extends View {
        final TextPaint p = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        final RectF rect = new RectF();
        final boolean header;
        final boolean group;
        final int kind; // 2 draws the XC service label, 3 a divider line
        int index;
        int headerIndex;

        /**
         * The branch order matters: the divider kind and the service-label kind return before the
         * header flag is checked, so those kinds never draw a provider box. Group rows and channel
         * rows come last.
         */
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (kind == 3) {
                paint(10, line, false);
                float y = getHeight() / 2f;
                canvas.drawRect(dp(10), y, getWidth() - dp(10), y + dp(1), p);
                return;
            }
            if (kind == 2) {
                paint(9.5f, neon(accent), true); p.setLetterSpacing(.14f);
                Paint.FontMetrics m = p.getFontMetrics();
                canvas.drawText("XC SERVICE", dp(12),
                        (getHeight() + dp(8) - m.bottom - m.top) / 2f, p);
                // The paint is reused by every later draw in this row, so the letter spacing must
                // be reset.
                p.setLetterSpacing(0);
                return;
            }
            if (header) {
                drawProviderBox(canvas, p, 0, dp(4), getWidth(), providerBoxHeight, provider(),
                        realMode && headerIndex >= 0 ? drawerIndex.totals.get(headerIndex) : -1);
                return;
            }
            boolean focused = isFocused();
            boolean groupSelected = group && index == state.category;
            // Channel highlighting only happens with sample data. In real mode no channel row is
            // drawn as selected here.
            boolean channelSelected = !group && !realMode && state.channel(state.category, index) == state.playing;
            boolean selectedRow = groupSelected || channelSelected;
            int neon = neon(accent), focusNeon = neon(focus);
            // Channel rows draw within channelHeight, not the view height.
            float h = group ? getHeight() : channelHeight;
            if (focused) {
                paint(10, alphaColor(focusNeon, 22), false);
                rect.set(0, 0, getWidth(), h);
                canvas.drawRoundRect(rect, dp(12), dp(12), p);
                p.setColor(alphaColor(focusNeon, 40));
                rect.inset(dp(1), dp(1));
                canvas.drawRoundRect(rect, dp(11), dp(11), p);
            }
            // When focused, the body is inset 3dp instead of 1dp so the two-layer halo stays
            // visible around it.
            rect.set(
                    dp(focused ? 3 : 1),
                    dp(focused ? 3 : 1),
                    getWidth() - dp(focused ? 3 : 1),
                    h - dp(focused ? 3 : 1));
            // Unfocused group rows use colour 0, which is transparent, so no body fill appears.
            paint(10, focused ? (group ? focusNeon : selected) : (group ? 0 : background), false);
            canvas.drawRoundRect(rect, dp(9), dp(9), p);
            if (focused && !group) {
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(dp(1.5f));
                p.setColor(focusNeon);
                canvas.drawRoundRect(rect, dp(9), dp(9), p);
            }
            if (group) {
                String role = realMode && index >= 0 && index < real.categories.length
                        ? real.categories[index].kind : "";
                paint(12.5f, text, focused);
                Paint.FontMetrics m = p.getFontMetrics();
                float y = (h - m.bottom - m.top) / 2f;
                float left = dp(11);
                int icon = focused ? onAccent : selectedRow ? neon(accent)
                        : "service".equals(role) ? text : muted;
                if (!role.isEmpty()) {
                    drawRoleIcon(canvas, role, dp(12), h / 2f, icon);
                    left = dp(34);
                }
                if ("service".equals(role)) {
                    drawSwitch(canvas, getWidth() - dp(22), h / 2f, icon);
                    String label = rowLabel(index);
                    // This width leaves 40dp on the right for the switch.
                    float labelRight = getWidth() - left - dp(40);
                    text(canvas, label, left, y, labelRight, 12.5f, focused ? onAccent : text, true);
                    return;
                }
                if (selectedRow && role.isEmpty()) {
                    p.setColor(alphaColor(neon, 24));
                    canvas.drawCircle(dp(8), h / 2f, dp(4.5f), p);
                    p.setColor(focused ? onAccent : neon);
                    canvas.drawCircle(dp(8), h / 2f, dp(2), p); left = dp(17);
                }
                String count = realMode ? real.categories[index].countLabel : "";
                paint(10.5f, focused ? onAccent : muted, false);
                // The count column is reserved at least as wide as "9,999". This keeps labels
                // aligned across rows whose counts differ in length.
                float right = realMode
                        ? Math.max(p.measureText("9,999"), p.measureText(count)) + dp(12)
                        : 0f;
                text(canvas, rowLabel(index), left, y, getWidth() - left - right - dp(12),
                        12.5f, focused ? onAccent : selectedRow ? neon : text, focused);
                if (!count.isEmpty()) {
                    paint(10.5f, focused ? onAccent : muted, false);
                    canvas.drawText(count, getWidth() - dp(10) - p.measureText(count), y, p);
                }
                return;
            }
            if (realMode) {
                drawReal(canvas, focused, h);
                return;
            }
            int c = state.channel(state.category, index);
            int tag = LiveDenseSamples.slot(c);
            numbers.setColor(focused ? neon : muted);
            Paint.FontMetrics nm = numbers.getFontMetrics();
            // Display numbers start at 101, so sample channel 0 shows as 101.
            String number = String.valueOf(101 + c);
            int numberRight = dp(7) + numberWidth - dp(6);
            canvas.drawText(number, numberRight - numbers.measureText(number),
                    (h - nm.bottom - nm.top) / 2f, numbers);
            int iconLeft = dp(7) + numberWidth + dp(2);
            int left = iconLeft + dp(56);
            float iconTop = (h - dp(28)) / 2f;
            rect.set(iconLeft, iconTop, iconLeft + dp(46), iconTop + dp(28));
            paint(10, tag == 4 ? surface : 0xFFF3F8FC, false);
            canvas.drawRoundRect(rect, dp(5), dp(5), p);
            rect.inset(dp(4), dp(4));
            p.setColor(LiveDenseSamples.COLORS[tag]);
            canvas.drawRoundRect(rect, dp(3), dp(3), p);
            paint(tag == 5 ? 7.5f : 10.5f, tag == 4 ? muted : tag == 3 ? 0xFF14212B : 0xFFF3F8FC, true);
            Paint.FontMetrics km = p.getFontMetrics();
            float mw = p.measureText(LiveDenseSamples.MARKS[tag]);
            canvas.drawText(LiveDenseSamples.MARKS[tag], iconLeft + dp(23) - mw / 2f,
                    h / 2f - (km.bottom + km.top) / 2f, p);

            paint(12.5f, text, true); Paint.FontMetrics title = p.getFontMetrics();
            paint(10.5f, muted, false); Paint.FontMetrics sub = p.getFontMetrics();
            // This centres the title, subtitle and 5dp gap as one block. Subtracting title.top
            // turns the block's top into the title baseline.
            float ty = (h - (title.bottom - title.top + sub.bottom - sub.top + dp(5))) / 2f - title.top;
            int textLeft = left;
            // The right 74dp is kept for the HD badge.
            int right = getWidth() - dp(74);
            if (selectedRow) {
                paint(10, neon, false);
                // These are three bars 3dp apart, with heights 5, 9 and 5dp (b%2*4+5). The title
                // then shifts 14dp right.
                for (int b = 0; b < 3; b++) {
                    canvas.drawRoundRect(textLeft + dp(b * 3), ty - dp(b % 2 * 4 + 5),
                            textLeft + dp(b * 3 + 1.7f), ty, dp(.6f), dp(.6f), p);
                }
                textLeft += dp(14);
            }
            text(canvas, LiveDenseSamples.name(c), textLeft, ty, right - textLeft, 12.5f,
                    selectedRow ? neon : text, true);
            // The next baseline is the title's descent, plus a 1dp gap, plus the subtitle's
            // ascent.
            ty += title.bottom + dp(1) - sub.top;
            String meta = tag == 4 ? "No guide for this sample"
                    : LiveDenseSamples.SHOWS[tag] + " · " + LiveDenseSamples.LEFT[tag];
                text(canvas, meta, left, ty, right - left, 10.5f, muted, false);
            // Tag 4 gets neither a progress bar nor an HD badge. Tag 8 gets the bar but no badge.
            if (tag != 4) {
                ty += sub.bottom + dp(2);
                // The bar is capped at 150dp. The fill is that width times PROGRESS[tag], so 0.4
                // gives 60dp.
                int width = Math.min(dp(150), right - left);
                paint(10, line, false);
                canvas.drawRoundRect(left, ty, left + width, ty + dp(2), dp(1), dp(1), p);
                p.setColor(focused ? focusNeon : selectedRow ? neon : muted);
                canvas.drawRoundRect(left, ty, left + width * LiveDenseSamples.PROGRESS[tag],
                        ty + dp(2), dp(1), dp(1), p);
                if (tag != 8) {
                    rect.set(getWidth() - dp(64), h / 2f - dp(7), getWidth() - dp(44), h / 2f + dp(7));
                    paint(10, surface, false); canvas.drawRoundRect(rect, dp(4), dp(4), p);
                    text(canvas, "HD", getWidth() - dp(61), h / 2f + dp(3), dp(17),
                            8.5f, muted, true);
                }
            }
        }

    }

}
