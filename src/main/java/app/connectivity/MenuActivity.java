package app.connectivity;

import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.drawerlayout.widget.DrawerLayout;

import app.R;
import app.navigation.NavMenuAdapter;
import app.page.model.Page;
import app.page.model.SearchForm;
import app.resources.ids.LayoutRes;
import app.resources.ids.MenuIds;
import app.resources.ids.ViewIds;
import app.site.SiteManager;
import app.site.SiteTheme;
import app.url.KgoUrlCreator;
import app.url.KgoUrlRef;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.views.Toolbar;

/**
 * An activity with the site's navigation menu in a drawer, the user menu and search. Its layout
 * is the int extra "LayoutResource", the module layout by default.
 */
public class MenuActivity extends BaseActivity implements SiteManager.MenuListener, SiteTheme.ThemeListener {

    private DrawerLayout drawer;
    private ListView drawerList;
    private AlertDialog userMenuDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout may leave out any view looked up below, so each one is null-checked before
        // use.
        setContentView(getIntent().getIntExtra("LayoutResource", LayoutRes.activity_module));
        Toolbar toolbar = findViewById(ViewIds.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        drawer = findViewById(ViewIds.drawer_layout);
        drawerList = findViewById(ViewIds.left_drawer_list);
        // The toggle needs both the drawer and the toolbar. syncState sets the icon to match the
        // drawer's current state.
        if (drawer != null && toolbar != null) {
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.menu_open, R.string.menu_close);
            drawer.addDrawerListener(toggle);
            toggle.syncState();
        }
        if (drawerList != null) {
            drawerList.setOnItemClickListener((parent, view, position, id) -> menuClick(view));
        }
        // Registering before the first fill means no update can arrive unseen between reading the
        // menu and listening for changes.
        SiteManager.addMenuListener(this);
        SiteTheme.register(this);
        navigationMenuUpdate(SiteManager.getNavigationMenu());
    }

    /** Opens the page of a menu row: its URL is the row's tag. */
    public void menuClick(View view) {
        // A tag set under the list's id wins over the plain tag.
        Object url = view.getTag(ViewIds.left_drawer_list);
        if (url == null) {
            url = view.getTag();
        }
        // Both the drawer and the user menu dialog close before navigating, whichever one the row
        // came from.
        if (drawer != null) {
            drawer.closeDrawers();
        }
        if (userMenuDialog != null) {
            userMenuDialog.dismiss();
        }
        // A row whose tag is not a URL only closes the menus.
        if (url instanceof KgoUrlRef) {
            openMenuUrl((KgoUrlRef) url);
        }
    }

    public void runSearch(KgoUrlRef searchUrl) {
        openMenuUrl(searchUrl);
    }

    /** Opens a menu URL in the module screen. */
    public void openMenuUrl(KgoUrlRef url) {
        startActivity(ModuleActivity.createPageIntent(this, url));
    }

    @Override
    public void navigationMenuUpdate(final Page menu) {
        // Runs on the UI thread whatever thread the update comes from, since the list and options
        // menu may only be changed there.
        runOnUiThread(() -> {
            if (drawerList != null) {
                drawerList.setAdapter(new NavMenuAdapter(menu, true));
            }
            // Rebuilds the options menu so the search and profile items follow the new menus.
            invalidateOptionsMenu();
        });
    }

    @Override
    public void userMenuUpdate(Page menu) {
        runOnUiThread(this::invalidateOptionsMenu);
    }

    @Override
    public void onSiteThemeUpdated() {
        navigationMenuUpdate(SiteManager.getNavigationMenu());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuIds.menu_module_activity, menu);
        Page navigation = SiteManager.getNavigationMenu();
        final SearchForm form = navigation != null ? navigation.getSearchForm() : null;
        MenuItem search = menu.findItem(ViewIds.navmenu_search_view);
        // The item shows only when the form has an action URL. The listener is still set on a
        // hidden item when the URL is null.
        search.setVisible(form != null && form.actionURL != null);
        if (form != null) {
            SearchView searchView = (SearchView) search.getActionView();
            searchView.setQueryHint(form.textInputPlaceholder);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Example: actionURL "/search", textInputName "q" and query "a b" give
                    // "/search?q=a%20b".
                    KgoUrlRef url = KgoUrlCreator.INSTANCE.create(Uri.parse(form.actionURL).buildUpon()
                            .appendQueryParameter(form.textInputName, query).build().toString());
                    // A URL the creator rejects drops the search, yet returning true still
                    // consumes the submit.
                    if (url != null) {
                        runSearch(url);
                    }
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    return false;
                }
            });
        }
        // The profile item shows only when the site has a user menu.
        menu.findItem(ViewIds.menu_profile).setVisible(SiteManager.getUserMenu() != null);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == ViewIds.menu_profile) {
            ListView list = new ListView(this);
            list.setAdapter(new NavMenuAdapter(SiteManager.getUserMenu(), false));
            list.setOnItemClickListener((parent, view, position, id) -> menuClick(view));
            // Kept so that menuClick can dismiss the dialog when a row is chosen.
            userMenuDialog = new AlertDialog.Builder(this).setView(list).show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
