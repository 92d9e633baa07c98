package app.url;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KgoUrlCreatorTest {

    @Before
    public void providers() {
        // Both providers are static fields shared by all users of KgoUrlCreator, so they are set
        // again before every test.
        KgoUrlCreator.getAppUrl = () -> "http://127.0.0.1:8080/site/home";
        KgoUrlCreator.getBaseUrl = () -> "http://127.0.0.1:8080/site";
    }

    @Test
    public void classifiesUrlsAndKeepsControlParamsApart() {
        KgoUrlRef web = KgoUrlCreator.INSTANCE.create(
                "http://127.0.0.1:8080/site/news?_kgourl_navigationparent=site&q=1&_kgologin_action=login");
        assertEquals(KgoUrl.types.WEB, web.getType());
        assertEquals("site", web.getNavigationParent());
        // getParams holds control parameters such as _kgologin_action, while an ordinary value
        // like q is reached only through getQueryParam.
        assertTrue(web.getParams().containsKey("_kgologin_action"));
        assertFalse(web.getParams().containsKey("q"));
        assertEquals("1", web.getQueryParam("q"));
        // The _kgologin_action parameter marks the URL as a login URL.
        assertTrue(web.isLogin());

        KgoUrlRef external = KgoUrlCreator.INSTANCE.create("https://example.org/x?_kgourl_navigationparent=site&a=2");
        // A host other than the base makes the URL external, and its string drops the _kgourl_
        // parameter but keeps a=2.
        assertTrue(external.isExternal());
        assertEquals("https://example.org/x?a=2", external.getUrlString());

        KgoUrlRef mail = KgoUrlCreator.INSTANCE.create("mailto:someone@example.org");
        assertEquals(KgoUrl.types.EMAIL, mail.getType());
        assertTrue(mail.isContact());

        KgoUrlRef kgo = KgoUrlCreator.INSTANCE.create("kgo://web/news/index?x=1&flag");
        assertEquals(KgoUrl.types.WEB, kgo.getType());
        assertEquals("http://127.0.0.1:8080/site/news/index?flag&x=1&_kgourl_type=web", kgo.getFullUrl());
        assertTrue(kgo.hasParam("flag"));

        KgoUrlRef relative = KgoUrlCreator.INSTANCE.create("about");
        // A bare word becomes a web URL under the base, with the type parameter added.
        assertEquals("http://127.0.0.1:8080/site/about?_kgourl_type=web", relative.getFullUrl());
    }

    @Test
    public void emptyOrMalformedInputGivesNoUrl() {
        // A null input gives no object at all, while an empty string gives an object with no URL,
        // no type and no parameters.
        assertNull(KgoUrlCreator.INSTANCE.create(null));
        KgoUrlRef empty = KgoUrlCreator.INSTANCE.create("");
        assertNull(empty.getUrl());
        assertNull(empty.getType());
        assertFalse(empty.isExternal());
        assertTrue(empty.getParams().isEmpty());
    }
}
