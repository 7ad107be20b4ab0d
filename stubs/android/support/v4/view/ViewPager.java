package android.support.v4.view;

import android.content.Context;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Stand-in for the support library's ViewPager: a row of page titles over one page slot. Pressing
 * a title shows that page's fragment; the page on show has its title disabled.
 */
public class ViewPager extends LinearLayout {

    private final LinearLayout titles;
    private final FrameLayout page;

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        titles = new LinearLayout(context);
        page = new FrameLayout(context);
        page.setId(generateViewId());
        addView(titles, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    /**
     * Unlike the support pager, pages change only by pressing a title, not by swiping, and a null
     * adapter throws here rather than clearing the pager.
     */
    public void setAdapter(final FragmentStatePagerAdapter adapter) {
        titles.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            Button title = new Button(getContext());
            title.setText(adapter.getPageTitle(i));
            title.setOnClickListener(v -> show(adapter, position));
            titles.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        show(adapter, 0);
    }

    private void show(FragmentStatePagerAdapter adapter, int position) {
        for (int i = 0; i < titles.getChildCount(); i++) {
            titles.getChildAt(i).setEnabled(i != position);
        }
        adapter.showPage(page.getId(), position);
    }
}
