package dalrarix.Tage;

import android.view.View;
import android.view.ViewGroup;

/**
 * Five fixed pages: the day, year, link and extra lists, then the cards view. All of them are
 * shared views held in AppState.
 */
public class MainPagerAdapter extends androidx.viewpager.widget.PagerAdapter {

    private final ActivityMain activity;

    MainPagerAdapter(ActivityMain activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return 5;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    /**
     * Returns an existing AppState view for the position instead of creating one.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        ItemListAdapter list;

        if (position == 0) {
            list = AppState.getInstance().tageList;
        } else if (position == 1) {
            list = AppState.getInstance().jahreList;
        } else if (position == 2) {
            list = AppState.getInstance().linkList;
        } else if (position == 3) {
            list = AppState.getInstance().extraList;
        } else if (position == 4) {
            return AppState.getInstance().cardsView;
        } else {

            // Positions outside 0 to 4 fall back to the day list. getCount keeps positions in that
            // range.
            list = AppState.getInstance().tageList;
        }

        return list.listView;
    }

    /**
     * Remove a page for the given position.  The adapter is responsible
     * for removing the view from its container, although it only must ensure
     * this is done by the time it returns from {@link #finishUpdate(ViewGroup)}.
     *
     * @param container The containing View from which the page will be removed.
     * @param position  The page position to be removed.
     * @param object    The same object that was returned by
     *                  {@link #instantiateItem(View, int)}.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The removed view is the shared AppState view, so the same object is returned again on
        // the next instantiateItem.
        container.removeView((View) object);
    }
}
