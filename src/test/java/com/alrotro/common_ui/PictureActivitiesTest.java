/*
 * Drives the picture screens with pictures served by the test site or files made by gallery().
 * Before relying on a picture being shown, it waits for the decoded BitmapDrawable. The viewer
 * tests open their screens by intent or through the bridge's showPictures, which takes URLs joined
 * by '|' and the index to show first. The picker test reads SelectPictureActivity's title, which
 * reads selected/limit, and its result intent, whose "realpic" list gives the chosen files' paths.
 */
package com.alrotro.common_ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrotro.AppTestSupport;
import com.alrotro.MainActivity;
import com.alrotro.R;
import com.alrotro.background_service.JavaInterface;
import com.viewpagerindicator.CirclePageIndicator;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;

/**
 * Showing pictures from the site, one (PictureViewActivity, as a chat's picture opens it) or
 * several paged with the indicator (showPictures of a page), and picking pictures from the
 * gallery, one or several up to a limit (SelectPictureActivity).
 */
public class PictureActivitiesTest extends AppTestSupport {

    @Test
    public void showsOnePictureFromItsUrl() throws Exception {
        Intent intent = new Intent(app, PictureViewActivity.class);
        intent.putExtra(PictureViewActivity.PARAM_PICTURE_URL, site.baseUrl() + "/avatar/1_0.png");
        PictureViewActivity view = start(PictureViewActivity.class, intent);
        ImageView picture = (ImageView) view.findViewById(R.id.picture_imageView);
        // The drawable becomes a BitmapDrawable only once the picture has been fetched and
        // decoded.
        await(() -> picture.getDrawable() instanceof BitmapDrawable);
        click(picture);
        assertTrue(view.isFinishing());
    }

    @Test
    public void pagesThroughPicturesWithTheIndicator() throws Exception {
        MainActivity main = start(MainActivity.class);
        String first = site.baseUrl() + "/avatar/1_0.png", second = site.baseUrl() + "/avatar/2_0.png";
        ((JavaInterface) bridge(main)).showPictures(first + "|" + second, 1);
        // showPictures opens MultiPictureViewActivity, and index 1 asks for the second URL first,
        // so the pager starts on item 1.
        MultiPictureViewActivity pictures = (MultiPictureViewActivity) next(main);
        ViewPager pager = (ViewPager) pictures.findViewById(R.id.picture_viewPager);
        assertEquals(1, pager.getCurrentItem());
        await(() -> shown(pager));
        ((CirclePageIndicator) pictures.findViewById(R.id.titles)).setCurrentItem(0);
        idle();
        assertEquals(0, pager.getCurrentItem());
    }

    /** Each page the pager holds shows its picture. */
    private static boolean shown(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Every child must be an ImageView, and any page still without its bitmap makes the
            // check fail.
            if (!(((ImageView) pager.getChildAt(i)).getDrawable() instanceof BitmapDrawable)) {
                return false;
            }
        }
        // Both pictures count only when the pager holds exactly two pages, e.g. this is false
        // while it has built only one.
        return pager.getChildCount() == 2;
    }

    @Test
    public void picksOnePictureOrSeveralUpToTheLimit() throws Exception {
        File[] gallery = gallery(Color.RED, Color.GREEN, Color.BLUE);
        Intent single = new Intent(app, SelectPictureActivity.class).putExtra("MAX_IMAGES", 1);
        SelectPictureActivity select = start(SelectPictureActivity.class, single);
        // With a limit of 1, tapping another picture keeps the count at 1/1, and the result holds
        // only the last one tapped, gallery[2].
        tap(select, 0, "1/1");
        tap(select, 2, "1/1");
        click(select, R.id.ok_button);
        assertEquals(Arrays.asList(gallery[2].getPath()), shadowOf(select).getResultIntent().getStringArrayListExtra("realpic"));

        Intent multiple = new Intent(app, SelectPictureActivity.class).putExtra("MAX_IMAGES", 2).putExtra("SELECT_STYLE", SelectPictureActivity.MULTI_SELECT_STYLE);
        select = start(SelectPictureActivity.class, multiple);
        tap(select, 0, "1/2");
        tap(select, 1, "2/2");
        GridView grid = (GridView) select.findViewById(R.id.picture_gridview);
        // A third pick over the limit of 2 is refused with a toast of the max_pictures text
        // followed by the limit, 2.
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 0);
        assertEquals(app.getString(R.string.max_pictures) + 2, toast());
        click(select, R.id.ok_button);
        assertEquals(Arrays.asList(gallery[0].getPath(), gallery[1].getPath()),
                shadowOf(select).getResultIntent().getStringArrayListExtra("realpic"));
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());

        // a picture taken while the screen is open comes first, and the others move down one
        select = start(SelectPictureActivity.class, multiple);
        tap(select, 0, "1/2");
        // The new file goes to the front of the gallery and the loader is told its content
        // changed, as when a photo is taken while the picker is open.
        Gallery.pictures.add(0, picture(new File(gallery[0].getParentFile(), "new.png"), Color.YELLOW));
        select.getSupportLoaderManager().getLoader(0).onContentChanged();
        TextView count = (TextView) select.findViewById(R.id.title_textView);
        // The reload drops the earlier pick, so the count falls back to 0/2.
        await(() -> count.getText().toString().equals("0/2"));
        // Position 1 now holds gallery[0], which sat at position 0 before the new picture took
        // that place; it is the one returned.
        tap(select, 1, "1/2");
        click(select, R.id.ok_button);
        assertEquals(Arrays.asList(gallery[0].getPath()), shadowOf(select).getResultIntent().getStringArrayListExtra("realpic"));
    }

    /** Taps the picture once its thumbnail is loaded; the title then counts the selection. */
    private void tap(Activity select, int position, String count) {
        GridView grid = (GridView) select.findViewById(R.id.picture_gridview);
        TextView title = (TextView) select.findViewById(R.id.title_textView);
        await(() -> {
            // The click happens only once the adapter holds that position; until then only the
            // title is compared.
            if (grid.getAdapter().getCount() > position) {
                grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, 0);
            }
            return title.getText().toString().equals(count);
        });
    }
}
