/*
 * Checks pure poster rules with plain JUnit and no Android runtime. Time is always passed in as an
 * explicit now, so no test waits. PosterImageQueue is driven through want, next and finish to
 * check per-URL backoff, the per-host pause on 429, and nextWake. PosterImages.retryAfter parsing
 * is checked directly. A shared model helper feeds PosterRowModel for scrolling, visible ranges
 * and paging in the row, grid and panel modes. PosterLayout.compute, given fixed font metrics, is
 * checked for art and caption geometry for each card kind.
 */
package com.tv.hdobox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The poster image retry rules and the poster layout modes. */
public class PosterRulesTest {
    /**
     * A and B share a host and port, so a 429 on one pauses the other. OTHER is on a different
     * host.
     */
    static final String A = "http://art.test:8080/a.jpg", B = "http://art.test:8080/b.jpg", OTHER = "http://other.test/c.jpg";

    @Test
    public void failedArtBacksOff5s30sThen120s() {
        PosterImageQueue queue = new PosterImageQueue(4);
        Object slot = new Object();
        long now = 1_000;
        // Consecutive failures of one URL wait 5 s, then 30 s, then 120 s. The fourth round shows
        // the wait stays capped at 120 s.
        for (long wait : new long[] {5_000, 30_000, 120_000, 120_000}) {
            PosterImageQueue.Job job = queue.want(slot, A, 100, 150, 0, now);
            assertSame(job, queue.next(now));
            queue.finish(job, false, 404, 0, now);
            assertEquals(now + wait, queue.retryAt(A));
            queue.want(slot, A, 100, 150, 0, now);
            // One millisecond before the wait ends, next still returns null even though the URL is
            // wanted again.
            assertNull(queue.next(now + wait - 1));
            now += wait;
        }
        // A success clears retryAt to 0 and ends the backoff, so the next failure would start
        // again from 5 s.
        queue.finish(queue.next(now), true, 200, 0, now);
        assertEquals(0, queue.retryAt(A));
        assertFalse(queue.backingOff(A, now));
    }

    @Test
    public void tooManyRequestsPausesTheWholeHost() {
        // Only a positive count of delta seconds, trimmed, becomes milliseconds. Zero, an HTTP
        // date and null all give 0.
        assertEquals(120_000, PosterImages.retryAfter(" 120 "));
        assertEquals(0, PosterImages.retryAfter("0"));
        assertEquals(0, PosterImages.retryAfter("Wed, 21 Oct 2026 07:28:00 GMT"));
        assertEquals(0, PosterImages.retryAfter(null));

        PosterImageQueue queue = new PosterImageQueue(4);
        // No Retry-After: the host waits 60 s; other hosts go on.
        queue.finish(queue.want("a", A, 1, 1, 0, 0), false, 429, 0, 0);
        PosterImageQueue.Job sameHost = queue.want("b", B, 1, 1, 0, 0);
        PosterImageQueue.Job otherHost = queue.want("c", OTHER, 1, 1, 0, 0);
        // The job for another host is served at 10 ms even though A's host is paused.
        assertSame(otherHost, queue.next(10));
        // With no Retry-After, the host stays paused until 60 000 ms, 60 s after the 429 at time
        // 0, and nextWake reports exactly that.
        assertNull(queue.next(59_999));
        assertEquals(60_000, queue.nextWake(10));
        assertSame(sameHost, queue.next(60_000));

        // A Retry-After under a second is held to one second; the failed URL itself still waits its 5 s.
        queue.finish(sameHost, false, 429, 200, 100_000);
        // Both URLs are wanted again after the second 429. That 429 carried a 200 ms Retry-After,
        // which is raised to 1 s, so the host reopens at 101 000.
        queue.want("a", A, 1, 1, 0, 100_000);
        queue.want("b", B, 1, 1, 0, 100_000);
        assertEquals(101_000, queue.nextWake(100_000));
        // B failed at 100 000 and so waits its own 5 s until 105 000. At 101 000 only A can run,
        // and the next wake is then 105 000.
        assertTrue(queue.backingOff(B, 101_000));
        assertEquals(A, queue.next(101_000).url);
        assertEquals(105_000, queue.nextWake(101_000));
    }

    @Test
    public void rowScrollsToFocusGridStaysPanelPagesByFour() {
        PosterRowModel row = model(PosterRowModel.ROW);
        // The offset becomes 1100, so first is 1100 / 200 = 5 and last is (1100 + 900) / 200 - 1 =
        // 9.
        row.select(7);
        assertEquals(1100f, row.offset, 0f);
        assertEquals(5, row.first());
        assertEquals(9, row.last());
        row.select(2);
        assertEquals(400f, row.offset, 0f);
        assertEquals(6, row.last());
        // column adds the offset to a viewport x: (400 + 250) / 200 = 3.
        assertEquals(3, row.column(250));
        row.select(9);
        // Stepping past the last of ten items is refused.
        assertFalse(row.step(1));

        PosterRowModel grid = model(PosterRowModel.GRID);
        grid.select(9);
        // Grid mode never scrolls, whatever the selection.
        assertEquals(0f, grid.offset, 0f);
        assertEquals(0, grid.first());

        PosterRowModel panel = model(PosterRowModel.PANEL);
        // At index 0, a step back and a page back are both refused; page returns -1.
        assertFalse(panel.step(-1));
        assertEquals(-1, panel.page(-1));
        panel.select(3);
        // Pages hold four items, so a step from 3 to 4 would cross a page and is refused. page(1)
        // moves 3 to 7, then to 9, which is clamped to the last item, and then returns 0.
        assertFalse(panel.step(1));
        assertEquals(1, panel.page(1));
        assertEquals(7, panel.index);
        assertEquals(1, panel.page(1));
        assertEquals(9, panel.index);
        assertEquals(0, panel.page(1));
        assertFalse(panel.step(1));
        assertEquals(8, panel.first());
        assertEquals(9, panel.last());
        // On the last page, 8 to 9, left(9) is one stride from the page start: (9 - 8) * 200 =
        // 200.
        assertEquals(200f, panel.left(9), 0f);
        assertEquals(9, panel.column(450));
        // Entering from side 1 lands on the page's first item, 8; entering from -1 lands on its
        // last, 9.
        panel.enterSide(1);
        assertEquals(8, panel.index);
        panel.enterSide(-1);
        assertEquals(9, panel.index);
    }

    @Test
    public void cardKindsAndNumberedRowsPlaceTheArt() {
        // The same four metrics are returned for every slot, so the positions below depend only on
        // density, kind and numbering.
        PosterLayout.Fonts fonts = slot -> new int[] {-20, -16, 4, 6};
        PosterLayout row = new PosterLayout();
        row.density = 1.5f;
        row.compute(fonts);
        // At density 1.5, artL is 15, which is 10 dp of margin.
        assertEquals(15f, row.artL, 0f);
        assertEquals(186f, row.artR, 0f);
        assertEquals(254f, row.artB, 0f);
        assertEquals(296f, row.height, 0f);
        assertTrue(row.titleBottom > row.artB);

        row.numbered = true;
        row.compute(fonts);
        // A numbered row adds 72 dp to that left margin: round(1.5 * 82) = 123.
        assertEquals(Math.round(1.5f * (10 + 72)), row.artL, 0f);

        PosterLayout logo = new PosterLayout();
        logo.kind = PosterLayout.LOGO;
        logo.compute(fonts);
        assertTrue(logo.tile());
        // A logo tile has no caption, so the title bottom coincides with the art bottom.
        assertEquals(logo.artB, logo.titleBottom, 0f);

        PosterLayout detail = new PosterLayout();
        detail.kind = PosterLayout.DETAIL;
        detail.compute(fonts);
        assertFalse(detail.tile());
        // In detail cards the caption starts 5 px under the art, and the title bottom sits a
        // further 32 + 14 px down.
        assertEquals(detail.artB + 5, detail.captionTop, 0f);
        assertEquals(detail.captionTop + 32 + 14, detail.titleBottom, 0f);
    }

    /** Ten posters 200 px apart in a 900 px viewport. */
    private static PosterRowModel model(int mode) {
        // setViewport is called before setCount, so the count is applied against a known viewport
        // width.
        PosterRowModel model = new PosterRowModel();
        model.mode = mode;
        model.stride = 200;
        model.setViewport(900);
        model.setCount(10);
        return model;
    }
}
