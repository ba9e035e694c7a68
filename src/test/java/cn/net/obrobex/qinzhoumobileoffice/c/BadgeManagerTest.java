package cn.net.obrobex.qinzhoumobileoffice.c;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import oaserver.OfficeServer;

import static cn.net.obrobex.qinzhoumobileoffice.TestSupport.installBadgeLauncher;
import static cn.net.obrobex.qinzhoumobileoffice.TestSupport.launcherBadge;
import static cn.net.obrobex.qinzhoumobileoffice.TestSupport.loginAs;
import static cn.net.obrobex.qinzhoumobileoffice.TestSupport.startServer;
import static cn.net.obrobex.qinzhoumobileoffice.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

/** Job 15: the unread badge. */
@RunWith(RobolectricTestRunner.class)
public class BadgeManagerTest {

    private OfficeServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        installBadgeLauncher();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void afterLoginTheServersCountForTheUserIsStoredAndOnTheBadge() throws Exception {
        loginAs("zhangsan", "123456");

        waitFor(() -> launcherBadge() == 3);
        assertEquals(3, PrefsManager.getInstance().getInt("SP_KEY_BAGE_COUNT", 0));
    }
}
