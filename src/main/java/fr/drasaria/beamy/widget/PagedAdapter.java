package fr.drasaria.beamy.widget;

import android.widget.BaseAdapter;

/**
 * Gives the pages of a {@link PagedView}, one view a page.
 */
public abstract class PagedAdapter extends BaseAdapter {
}
