/*
 * Tests RefreshListFragment's loading cycle with PagedList, which serves pages from a queue and
 * counts fetches. show attaches the fragment to a bare TornerenBaseActivity. settle then
 * alternates sleeps and main-looper idles until the expected fetch count is reached and loading is
 * false. The asserts read the fragment's items, hasMore and layout visibility directly.
 */
package com.torneren.V3.list;

import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torneren.V3.R;
import com.torneren.V3.TornerenBaseActivity;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RefreshListFragmentTest {

    /** A list whose pages come from a queue; null is a failed load. Paging moves back in time. */
    public static class PagedList extends RefreshListFragment<String> {
        /**
         * Each fetch removes the head page; once the queue is empty, poll yields null.
         */
        final LinkedList<List<String>> pages = new LinkedList<>();
        /**
         * Read by settle on the test thread while fetchList updates it.
         */
        volatile int fetches;

        @Override
        protected RecyclerView.ItemDecoration createItemDecoration(Context context) {
            return new RecyclerView.ItemDecoration() {
            };
        }

        @Override
        protected boolean hasHeader() {
            return false;
        }

        @Override
        protected RecyclerView.Adapter<ViewHolder> createAdapter(final Context context, final List<String> items) {
            return new RecyclerView.Adapter<ViewHolder>() {
                @Override
                public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    return new ViewHolder(context, new TextView(context));
                }

                @Override
                public void onBindViewHolder(ViewHolder holder, int position) {
                    ((TextView) holder.getConvertView()).setText(items.get(position));
                }

                @Override
                public int getItemCount() {
                    return items.size();
                }
            };
        }

        @Override
        protected void onLoadMore() {
            // Paging calls fetchData with refresh false, so fetchList sees a non-refresh request.
            fetchData(false);
        }

        @Override
        protected List<String> getCachedItems() {
            // With no cache, the first screen always comes from fetchList.
            return null;
        }

        @Override
        protected void showItems(List<String> data) {
        }

        @Override
        protected boolean isPageFull(int size) {
            // A page of exactly 2 counts as full, so paging continues. In the first test, the
            // third, empty page is not full.
            return size == 2;
        }

        @Override
        protected synchronized List<String> fetchList(boolean refresh) {
            fetches++;
            List<String> page = pages.poll();
            // Returns a copy, so the fragment can change the list without touching the queued
            // page.
            return page == null ? null : new ArrayList<>(page);
        }

        /** The oldest item's time (items are named by time); the cursor paging moves back from. */
        @Override
        protected int getLastTime() {
            // Example: items ["30", "20"] give 20. An empty list gives Integer.MAX_VALUE, so the
            // first fetch starts from the newest.
            return items.isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(items.get(items.size() - 1));
        }
    }

    private static PagedList show(PagedList list) {
        TornerenBaseActivity activity = Robolectric.buildActivity(TornerenBaseActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, list).commitNow();
        return list;
    }

    private static void settle(PagedList list, int fetches) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about 10 s. The final idle runs any UI update posted by the
        // last fetch.
        for (int i = 0; i < 1000 && (list.fetches < fetches || list.loading); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pagesLoadAsTheFooterComesIntoSightUntilAnEmptyPage() throws Exception {
        PagedList list = new PagedList();
        // Three pages: two full ones that share "20", then an empty one.
        list.pages.addAll(Arrays.asList(Arrays.asList("30", "20"), Arrays.asList("20", "10"),
                new ArrayList<String>()));
        show(list);
        settle(list, 3);

        // The duplicate "20" of the second page is dropped; the empty page ends paging.
        assertEquals(Arrays.asList("30", "20", "10"), list.items);
        assertFalse(list.hasMore);
        // A visible refresh layout with the loading layout hidden means the list itself is shown.
        assertEquals(View.VISIBLE, list.refreshLayout.getVisibility());
        assertEquals(View.INVISIBLE, list.loadingLayout.getVisibility());
    }

    @Test
    public void aFailedFirstLoadShowsTheEmptyViewWhichRetries() throws Exception {
        PagedList list = new PagedList();
        show(list);
        settle(list, 1);
        // With no page queued, the first fetch returns null. The loading layout stays visible but
        // not in loading state, showing the empty view.
        assertEquals(View.VISIBLE, list.loadingLayout.getVisibility());
        assertFalse(list.loadingLayout.isInLoadingState());

        list.pages.add(Arrays.asList("5"));
        // Clicking the empty view retries. The second fetch returns ["5"], and the list replaces
        // the empty view.
        list.loadingLayout.findViewById(R.id.layout_empty).performClick();
        settle(list, 2);
        assertEquals(Arrays.asList("5"), list.items);
        assertEquals(View.VISIBLE, list.refreshLayout.getVisibility());
    }
}
