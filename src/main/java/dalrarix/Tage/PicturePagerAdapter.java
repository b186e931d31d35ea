/*
 * Builds each pager page on demand as a FrameLayout holding a SubsamplingScaleImageView with a
 * hidden TextView above it, and hands that page back as the pager's key object. A path that exists
 * as a file is loaded straight by URI. Any other item goes to DiaryUtils.loadImageView together
 * with the hidden text view.
 */
package dalrarix.Tage;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.io.File;
import java.util.List;

import callbacks.EditorListener;

/** The full-screen pictures of ActivityBilderPager: one zoomable picture a page; a tap shows or hides the bars. */
class PicturePagerAdapter extends androidx.viewpager.widget.PagerAdapter {

    private final Context context;
    /**
     * Entries are cast to MediaItem when a page is built, so the list must hold only MediaItem
     * objects.
     */
    private final List items;
    private final EditorListener listener;

    PicturePagerAdapter(Context context, List items, EditorListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // An identity check is enough because instantiateItem returns the page view itself, and
        // destroyItem removes that same view.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        MediaItem item = (MediaItem) items.get(position);
        FrameLayout page = new FrameLayout(context);
        SubsamplingScaleImageView image = new SubsamplingScaleImageView(context);
        TextView text = new TextView(context);
        text.setVisibility(View.GONE);
        page.addView(image);
        page.addView(text);
        if (new File(item.path).exists()) {
            image.setImage(ImageSource.uri(item.path));
        } else {
            DiaryUtils.loadImageView(image, item, text);
        }
        image.setOnClickListener(v -> listener.onTap());
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
