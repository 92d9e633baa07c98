/*
 * Flattens a page's sections into one list for a navigation menu, where each position is either a
 * section header or a link row. The constructor gives out positions in order and records headers
 * and links in two sparse arrays keyed by position. getItemViewType, getItem and getView all look
 * a position up in the header array first and fall back to the link array. Colors and sizes come
 * from SiteManager's theme, and styling is skipped when that theme is null.
 */
package app.navigation;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import app.resources.ids.DimenRes;
import app.resources.ids.LayoutRes;
import app.resources.ids.ViewIds;
import app.page.model.Link;
import app.page.model.Page;
import app.page.model.Section;
import app.site.SiteManager;
import app.site.SiteTheme;
import app.url.KgoUrl;

import java.util.List;

public class NavMenuAdapter extends BaseAdapter {
    public static final String TAG = NavMenuAdapter.class.getSimpleName();
    /**
     * Total number of rows, headers included; while the constructor runs it is also the next free
     * position.
     */
    public int itemCount = 0;
    /**
     * Decides how getView tags a link row with its URL: under the left_drawer_list key, or as the
     * view's plain tag.
     */
    public final boolean leftDrawer;
    /**
     * Header text keyed by position; an empty string marks an untitled divider header.
     */
    public SparseArray<String> sectionTitles = new SparseArray<>();
    public SparseArray<Link> items = new SparseArray<>();
    /**
     * Pressed color and default link color from the theme, or null when no theme was loaded at
     * construction.
     */
    public ColorStateList textColors;

    public NavMenuAdapter(Page page, boolean leftDrawer) {
        SparseBooleanArray separators = new SparseBooleanArray();

        if (page != null) {
            List<Section> sections = page.getSections();

            if (sections != null) {
                for (Section section : sections) {
                    String title = section.heading;
                    List<Link> links = section.links;

                    // A section with no links adds no rows, not even its header.
                    if (links.size() > 0) {
                        // An untitled first section gets no header, but an untitled later section
                        // still gets an empty-title header that acts as a divider. Example: (no
                        // title, 2 links) then (no title, 1 link) gives links at 0 and 1, an empty
                        // header at 2, a link at 3, and itemCount 4.
                        if (title != null || itemCount > 0) {
                            if (title == null) {
                                title = ""; 
                            }
                            sectionTitles.put(itemCount, title);
                            itemCount++;
                        }
                        for (int i = 0; i < links.size(); i++) {
                            items.put(itemCount, links.get(i));
                            itemCount++;
                        }
                        separators.put(itemCount - 1, true);
                    }
                }
            }
        }

        SiteTheme siteTheme = SiteManager.getSiteTheme();
        if(siteTheme == null) {
            Log.w(TAG, "menu adapter got null theme");
            this.textColors = null;
        } else {
            // State lists are matched in order, so the pressed entry has to come before the empty
            // catch-all state set.
            this.textColors = new ColorStateList(
                    new int[][]{
                            new int[]{ android.R.attr.state_pressed},
                            new int[]{}
                    },
                    new int[] {
                            siteTheme.navmenuLinkSelectedColor,
                            siteTheme.navmenuLinkColor }
            );
        }
        this.leftDrawer = leftDrawer;
    }

    @Override
    public int getViewTypeCount() {
        // Type 0 is a link row and type 1 a header row, matching getItemViewType.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return sectionTitles.get(position) != null ? 1 : 0;  
    }

    @Override
    public int getCount() {
        return itemCount;
    }

    @Override
    public Object getItem(int itemIndex) {
        String sectionTitle = sectionTitles.get(itemIndex);
        // Returns a String for a header position and a Link for a link position. getView casts by
        // view type, so the two arrays must never share a position.
        return sectionTitle != null ? sectionTitle : items.get(itemIndex);
    }

    @Override
    public long getItemId(int itemIndex) {
        return itemIndex;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view;
        int type = getItemViewType(position);
        SiteTheme siteTheme = SiteManager.getSiteTheme();

        Context context = parent.getContext();

        switch (type) {
            case 0: {
                // A recycled view is reused only if it contains the title view, which keeps a
                // header view from being treated as a link row. Theme styling is applied only when
                // a view is newly inflated.
                if (convertView == null || convertView.findViewById(ViewIds.navmenuItemTitle) == null) {
                    convertView = LayoutInflater.from(parent.getContext())
                            .inflate(LayoutRes.navmenu_item, null);
                    TextView tv = convertView.findViewById(ViewIds.navmenuItemTitle);
                    if(textColors != null) {
                        tv.setTextColor(textColors);
                    }
                    if(siteTheme != null) {
                        tv.setTextSize(siteTheme.baseFontSize);
                        convertView.setBackgroundColor(siteTheme.navmenuListBackgroundColor);
                        tv = convertView.findViewById(ViewIds.navmenuItemSubtitle);
                        tv.setTextColor(siteTheme.navmenuSecondaryTextColor);
                        // The subtitle uses three quarters of the base font size, rounded; for
                        // example, 16 gives 12.
                        tv.setTextSize(Math.round(siteTheme.baseFontSize * 0.75));
                    }
                }
                Link link = (Link) getItem(position);
                ImageView imageView = convertView.findViewById(ViewIds.navmenuItemIcon);
                KgoUrl image = link.linkImage;
                View textContainer = convertView.findViewById(ViewIds.navMenuTextContainer);
                if (image != null) {
                    Picasso.get().load(image.getUrlString()).into(imageView, null);
                    imageView.setVisibility(View.VISIBLE);
                    if (link.getImageAlt() != null) {
                        imageView.setContentDescription(link.getImageAlt());
                    }
                    // With an icon, the left text padding is set to match the right padding;
                    // without one, it takes the horizontal padding dimension. Both branches have
                    // to set it, because a recycled row keeps the padding from its last use.
                    textContainer.setPadding(textContainer.getPaddingRight(), textContainer.getPaddingTop(),
                            textContainer.getPaddingRight(), textContainer.getPaddingBottom());
                } else {
                    int textIndent = (int) context.getResources().getDimension(DimenRes.navListItemTextHorizontalPadding);
                    textContainer.setPadding(textIndent, textContainer.getPaddingTop(),
                            textContainer.getPaddingRight(), textContainer.getPaddingBottom());
                    imageView.setVisibility(View.GONE);
                }
                TextView titleView = convertView.findViewById(ViewIds.navmenuItemTitle);
                titleView.setText(link.linkTitle);
                TextView subtitleView = convertView.findViewById(ViewIds.navmenuItemSubtitle);
                String itemSubtitle = link.subtitle;
                // A null or empty subtitle hides the subtitle view, so a recycled row shows no
                // stale text.
                if (!TextUtils.isEmpty(itemSubtitle)) {
                    subtitleView.setText(itemSubtitle);
                    subtitleView.setVisibility(View.VISIBLE);
                } else {
                    subtitleView.setVisibility(View.GONE);
                }
                if(leftDrawer) {
                    convertView.setTag(ViewIds.left_drawer_list, link.url);
                } else {
                    convertView.setTag(link.url);
                }
                view = convertView;
                break;
            }
            case 1: {
                String header = (String) getItem(position);

                // Empty header text, which comes from untitled later sections, inflates a
                // non-focusable spacer three standard paddings tall in place of a heading.
                if (TextUtils.isEmpty(header)) {
                    view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.navmenu_section_empty, null);
                    view.setFocusable(false);
                    view.setFocusableInTouchMode(false);
                    if(siteTheme != null) {
                        view.setMinimumHeight(siteTheme.standardPadding * 3);
                        view.setBackgroundColor(siteTheme.navmenuBackgroundColor);
                    }
                } else {
                    // Header views are inflated fresh every time; convertView is not reused for
                    // them.
                    view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.navmenu_section_heading, null);
                    final int textPadding = (int) context.getResources().getDimension(DimenRes.navListItemTextHorizontalPadding);
                    TextView headerTextView = (TextView)view;
                    if(siteTheme != null) {
                        headerTextView.setTextColor(siteTheme.navmenuTextColor);
                        view.setBackgroundColor(siteTheme.navmenuBackgroundColor);
                        // Top padding is three times the theme's standard padding; the other sides
                        // use the horizontal padding dimension.
                        view.setPadding(textPadding , 3 * siteTheme.standardPadding, textPadding, textPadding);
                    }
                    headerTextView.setText(header);

                    view.setFocusable(true);
                    view.setFocusableInTouchMode(true);
                }
                break;
            }
            // getItemViewType returns only 0 or 1, so this branch is not reached with the current
            // types.
            default:
                Log.e(TAG, "Problem in drawer adapter - view type out of bounds");
                view = null;
        }
        return view;
    }
}
