/*
 * Read-only view of a parsed page or menu, implemented by Menu and SitePage.
 */
package app.page.model;

import app.url.KgoUrlRef;

import java.util.List;

public interface Page {

    String getTitle();
    SearchForm getSearchForm();
    String getTitleOpen();
    KgoUrlRef getImage();
    Footer getFooter();
    List<Section> getSections();
}
