/*
 * Drives the navigation drawer, the toolbar's search view and the profile menu, and checks that
 * each opens the page the site serves. row scans an adapter for the Link whose linkTitle equals
 * the title. clickRow builds that row's view and performs an item click on it as a user tap would.
 * list walks a view tree depth-first for the first ListView, which is how the user menu's list is
 * found inside its dialog.
 */
package welbemex.kurogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import app.page.model.Link;
import app.resources.ids.ViewIds;
import app.site.SiteManager;
import welbemex.kurogo.activity.ModuleActivity;

public class MenuTest extends SiteTest {

    /** The position of the row that shows the title, or fails. */
    static int row(ListAdapter adapter, String title) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Link && title.equals(((Link) adapter.getItem(i)).linkTitle)) {
                return i;
            }
        }
        throw new AssertionError("no menu row " + title);
    }

    static void clickRow(ListView list, String title) {
        int position = row(list.getAdapter(), title);
        // A null convertView makes the adapter build a fresh row view for the click.
        View view = list.getAdapter().getView(position, null, list);
        list.performItemClick(view, position, position);
    }

    static ListView list(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // The search is depth-first, so the first ListView in child order wins; null comes
                // back when the subtree has none.
                ListView found = list(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void menuRowsOpenTheirPagesAndSearchOpensTheSearchPage() {
        ModuleActivity activity = startApp();
        String base = server.baseUrl("main");
        waitFor("the navigation menu", () -> SiteManager.getNavigationMenu() != null);
        ListView drawer = activity.findViewById(ViewIds.left_drawer_list);
        waitFor("the drawer rows", () -> drawer.getAdapter() != null && drawer.getAdapter().getCount() > 0);
        // The item just before the "Feedback form" row is the section heading; if that row is at
        // position 5, position 4 must hold "Tools".
        assertEquals("Tools", drawer.getAdapter().getItem(row(drawer.getAdapter(), "Feedback form") - 1));

        clickRow(drawer, "Directory");
        waitFor("the directory", () -> PageTest.showing(activity, base + "/directory"));
        assertEquals("Directory", activity.getSupportActionBar().getTitle());

        Menu menu = activity.getToolbar().getMenu();
        MenuItem search = menu.findItem(ViewIds.navmenu_search_view);
        assertTrue(search.isVisible());
        ((SearchView) search.getActionView()).setQuery("library", true);
        waitFor("the search results", () -> PageTest.showing(activity, base + "/search"));
        // The typed query reaches the server as the filter parameter.
        assertEquals("library", server.lastRequest("/main/search").param("filter"));
        assertTrue(pageHtml(activity).contains("New library opens"));

        assertTrue(menu.findItem(ViewIds.menu_profile).isVisible());
        activity.onOptionsItemSelected(menu.findItem(ViewIds.menu_profile));
        // The latest dialog is the user menu that the profile item just opened.
        Dialog userMenu = ShadowDialog.getLatestDialog();
        ListView rows = list(userMenu.getWindow().getDecorView());
        clickRow(rows, "My account");
        waitFor("the account page request", () -> server.lastRequest("/main/account") != null);
        // Picking a row also dismisses the menu dialog.
        assertTrue(!userMenu.isShowing());
    }
}
