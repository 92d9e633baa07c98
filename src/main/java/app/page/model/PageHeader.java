/*
 * Reads page metadata from HTTP response headers into a Parcelable PageHeader and pushes changed
 * values into SiteManager and AppPrefs. parseHeaders turns the header multimap into an instance,
 * and applyHeaders compares each value with what is already held, writing only when it differs.
 * cacheOptions and getCached keep parsed headers in a static map keyed by the URL string that
 * create produces. The Parcel constructor and writeToParcel must read and write the fields in the
 * same order.
 */
package app.page.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.core.AppPrefs;
import app.site.SiteManager;
import app.url.KgoUrl;
import app.url.KgoUrlCreator;
import okhttp3.Response;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PageHeader implements Parcelable {

    public static final String TAG = PageHeader.class.getSimpleName();
    /**
     * Written by cacheOptions and read by getCached; the keys are the URL strings produced by
     * KgoUrlCreator.INSTANCE.create.
     */
    public static final HashMap<String, PageHeader> optionsCache = new HashMap<>();

    public volatile String pageTitle;
    public volatile String stateHash;
    public volatile String device;
    public volatile String version;
    public volatile String pageModule;
    public volatile String pageCommand;
    public volatile String navigationMenuApiHash;
    public volatile String userMenuApiHash;
    public volatile String siteConfigApiHash;
    public volatile String navigationGroup;
    public volatile String unreadMessageCount;
    public volatile boolean pullToRefresh;
    public volatile boolean refreshOnReturn;



    /**
     * Returns the first value for the header, or null when the name is absent or its list is
     * empty; later values are ignored. The lookup uses Map.get with the name as given, so matching
     * depends on how the map's keys are spelled.
     */
    public static String readHeader(Map<String, List<String>> headers, String header) {
        List<String> entries = headers.get(header);
        String value = null;
        if (entries != null && entries.size() > 0) {
            value = entries.get(0);
        }
        return value;
    }

    /**
     * True only when the first value is exactly "1" or "true"; "TRUE", "yes", "0" and a missing
     * header all give false.
     */
    public static boolean readFlag(Map<String, List<String>> headers, String header) {
        List<String> entries = headers.get(header);
        boolean flag = false;
        if (entries != null && entries.size() > 0) {
            String value = entries.get(0);
            flag = (value.equals("1") || value.equals("true"));
        }
        return flag;
    }

    /**
     * Returns null only for a null map; otherwise every field is filled, with null for any header
     * that is absent.
     */
    public static PageHeader parseHeaders(Map<String, List<String>> responseHeaders) {
        if (responseHeaders != null) {
            final PageHeader headers = new PageHeader();
            // The title is percent-decoded with Uri.decode, so a value such as My%20Page becomes
            // My Page.
            headers.pageTitle = responseHeaders.containsKey("X-Kurogo-Page-Title") ?
                    Uri.decode(readHeader(responseHeaders, "X-Kurogo-Page-Title")) : null;
            headers.device = readHeader(responseHeaders, "X-Kurogo-Device");
            headers.version = readHeader(responseHeaders, "X-Kurogo-Version");
            headers.pageModule = readHeader(responseHeaders, "X-Kurogo-Page-Module");
            headers.pageCommand = readHeader(responseHeaders, "X-Kurogo-Page-Command");
            headers.navigationGroup = readHeader(responseHeaders, "X-Kurogo-Page-NavigationGroup");
            headers.stateHash = readHeader(responseHeaders, "X-Kurogo-Page-StateHash");
            headers.navigationMenuApiHash = readHeader(responseHeaders, "X-Kurogo-Page-NavigationMenuAPIHash");
            headers.userMenuApiHash = readHeader(responseHeaders, "X-Kurogo-Page-UserMenuAPIHash");
            headers.siteConfigApiHash = readHeader(responseHeaders, "X-Kurogo-Page-SiteConfigAPIHash");
            headers.unreadMessageCount = readHeader(responseHeaders, "X-Kurogo-Page-UnreadMessageCount");

            // A missing flag header yields false for both flags.
            headers.pullToRefresh = responseHeaders.containsKey("X-Kurogo-Page-PullToRefresh") && readFlag(responseHeaders, "X-Kurogo-Page-PullToRefresh");
            headers.refreshOnReturn = responseHeaders.containsKey("X-Kurogo-Page-RefreshOnReturn") && readFlag(responseHeaders, "X-Kurogo-Page-RefreshOnReturn");
            return headers;
        }
        return null;
    }

    /**
     * Each value is applied only when its header is non-empty and differs from the stored value,
     * so an absent header never clears what SiteManager or AppPrefs already hold.
     */
    public static void applyHeaders(Map<String, List<String>> responseHeaders) {
        final PageHeader headers = parseHeaders(responseHeaders);

        if (headers != null) {

            if (!TextUtils.isEmpty(headers.stateHash)) {
                if (!headers.stateHash.equals(SiteManager.getStateHash())) {
                    SiteManager.setStateHash(headers.stateHash);
                }
            }

            if (!TextUtils.isEmpty(headers.navigationMenuApiHash)) {
                String cachedHash = headers.navigationMenuApiHash;
                // When the in-memory hash is null, getNavigationMenu is called before the
                // comparison, the same step Menu.loadMenus takes.
                if (SiteManager.navigationMenuHash == null) {
                    SiteManager.getNavigationMenu();
                }
                if (!cachedHash.equals(SiteManager.navigationMenuHash)) {
                    SiteManager.setNavigationMenuHash(headers.navigationMenuApiHash);
                }
            }

            if (!TextUtils.isEmpty(headers.userMenuApiHash)) {
                String cachedHash = headers.userMenuApiHash;
                // Same pattern for the user menu hash, using getUserMenu and setUserMenuHash.
                if (SiteManager.userMenuHash == null) {
                    SiteManager.getUserMenu();
                }
                if (!cachedHash.equals(SiteManager.userMenuHash)) {
                    SiteManager.setUserMenuHash(headers.userMenuApiHash);
                }
            }

            if (!TextUtils.isEmpty(headers.siteConfigApiHash)) {
                // The site config hash is compared through a getter rather than a field.
                if (!headers.siteConfigApiHash.equals(SiteManager.getSiteConfigHash())) {
                    SiteManager.setSiteConfigHash(headers.siteConfigApiHash);
                }
            }

            try {
                if (!TextUtils.isEmpty(headers.unreadMessageCount)) {
                    // A non-numeric or out-of-range value throws here, and the catch below absorbs
                    // it so the version and device headers are still applied; negative counts are
                    // ignored. The comparison is by int, but the stored value is the original
                    // string, so "05" equals a held count of 5 and is not written.
                    int count = Integer.parseInt(headers.unreadMessageCount);
                    if (count >= 0) {
                        if (count != SiteManager.getUnreadMessageCount()) {
                            SiteManager.setUnreadMessageCount(headers.unreadMessageCount);
                        }
                    }
                }
            } catch (Exception e) {
                String message = "Error parsing Unread Message Count from page header: " + headers.unreadMessageCount;
            }

            if (!TextUtils.isEmpty(headers.version)) {
                // The version is compared with the field AppPrefs.lastAppVersion and written
                // through setAppVersion.
                if (!headers.version.equals(AppPrefs.lastAppVersion)) {
                    AppPrefs.setAppVersion(headers.version);
                }
            }

            if (!TextUtils.isEmpty(headers.device)) {
                String cachedDevice = headers.device;
                // The device header is stored in SiteManager.device, in memory only.
                if (!cachedDevice.equals(SiteManager.device)) {
                    SiteManager.device = headers.device;
                }
            }
        }
    }

    /**
     * The lookup key is normalized through create, so equivalent URL forms hit the same entry. An
     * unusable URL returns null.
     */
    public static PageHeader getCached(String url) {
        // Returns null as well when nothing has been cached under that key.
        final KgoUrl pageUrl = KgoUrlCreator.INSTANCE.create(url);
        if (pageUrl != null && optionsCache.containsKey(pageUrl.getUrlString())) {
            return optionsCache.get(pageUrl.getUrlString());
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads in exactly the order writeToParcel writes: eleven strings, then two bytes. Reordering
     * either side shifts every later value into the wrong field.
     */
    private PageHeader(Parcel in) {
        setPageTitle(in.readString());
        setDevice(in.readString());
        setVersion(in.readString());
        setPageModule(in.readString());
        setPageCommand(in.readString());
        setNavigationGroup(in.readString());
        setStateHash(in.readString());
        setNavigationMenuApiHash(in.readString());
        setUserMenuApiHash(in.readString());
        setSiteConfigApiHash(in.readString());
        setUnreadMessageCount(in.readString());
        // Any non-zero byte reads back as true.
        setPullToRefresh(in.readByte() != 0);
        setRefreshOnReturn(in.readByte() != 0);
    }

    /**
     * Used by parseHeaders; all fields start as null or false.
     */
    public PageHeader() {
    }

    public void setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setPageModule(String pageModule) {
        this.pageModule = pageModule;
    }

    public void setPageCommand(String pageCommand) {
        this.pageCommand = pageCommand;
    }

    public void setNavigationGroup(String navigationGroup) {
        this.navigationGroup = navigationGroup;
    }

    public void setStateHash(String stateHash) {
        this.stateHash = stateHash;
    }

    public void setNavigationMenuApiHash(String navigationMenuApiHash) {
        this.navigationMenuApiHash = navigationMenuApiHash;
    }

    public void setUserMenuApiHash(String userMenuApiHash) {
        this.userMenuApiHash = userMenuApiHash;
    }

    public void setSiteConfigApiHash(String siteConfigApiHash) {
        this.siteConfigApiHash = siteConfigApiHash;
    }

    public void setUnreadMessageCount(String unreadMessageCount) {
        this.unreadMessageCount = unreadMessageCount;
    }

    public void setPullToRefresh(boolean pullToRefresh) {
        this.pullToRefresh = pullToRefresh;
    }

    public void setRefreshOnReturn(boolean refreshOnReturn) {
        this.refreshOnReturn = refreshOnReturn;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pageTitle);
        dest.writeString(device);
        dest.writeString(version);
        dest.writeString(pageModule);
        dest.writeString(pageCommand);
        dest.writeString(navigationGroup);
        dest.writeString(stateHash);
        dest.writeString(navigationMenuApiHash);
        dest.writeString(userMenuApiHash);
        dest.writeString(siteConfigApiHash);
        dest.writeString(unreadMessageCount);
        // Booleans travel as single bytes, 1 for true and 0 for false.
        dest.writeByte((byte) (pullToRefresh ? 1 : 0));
        dest.writeByte((byte) (refreshOnReturn ? 1 : 0));
    }

    /**
     * Converts the OkHttp headers to a multimap, parses them and stores the result under the URL
     * string from create; when create returns null, nothing is cached. A later call for the same
     * URL string replaces the earlier entry.
     */
    public static void cacheOptions(Response response, String url) {
        final Map<String, List<String>> responseHeaders = response.headers().toMultimap();

        PageHeader pageHeader = PageHeader.parseHeaders(responseHeaders);
        if (pageHeader != null) {
            KgoUrl pageUrl = KgoUrlCreator.INSTANCE.create(url);
            if (pageUrl != null) {
                optionsCache.put(pageUrl.getUrlString(), pageHeader);
            }
        }
    }

    /**
     * Required by Parcelable; createFromParcel goes through the private Parcel constructor.
     */
    public static final Parcelable.Creator<PageHeader> CREATOR = new Parcelable.Creator<PageHeader>() {
        @Override
        public PageHeader createFromParcel(Parcel in) {
            return new PageHeader(in);
        }

        @Override
        public PageHeader[] newArray(int size) {
            return new PageHeader[size];
        }
    };
}
