package t3.common.lic;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import stubs.LicenseServerStub;
import t3.utils.App;
import t3.utils.properties.AppProperties;

public class LicenseManagerTest {

    @Test
    public void refusesUnlessTheServerAccepts() throws Exception {
        Path key = App.getPathCommonSettings("license.key");
        Path props = App.getPathCommonSettings("dataman.properties");
        LicenseManager manager = LicenseManager.getInstance();
        manager.initialize(LicenseManagerTest.class, false);
        try {
            // no key stored, not interactive
            Files.deleteIfExists(key);
            assertRefused(manager, "No licence key");

            // a stored key, refused by the licence-server stand-in
            Files.writeString(key, "ANY-KEY\n");
            try (ServerSocket server = LicenseServerStub.start(0)) {
                Files.writeString(props, "licenseServerAddress=127.0.0.1:" + server.getLocalPort() + "\n");
                AppProperties.INSTANCE.load(LicenseManagerTest.class);
                assertRefused(manager, "refused");
            }

            // no server listening any more: no answer
            assertRefused(manager, "did not answer");

            // nothing was accepted, so the expiry check refuses as well
            try {
                manager.handleExpiredLicense(null, true);
                fail("no licence was accepted");
            } catch (SecurityException expected) {
            }
        } finally {
            Files.deleteIfExists(key);
            Files.deleteIfExists(props);
        }
    }

    private static void assertRefused(LicenseManager manager, String reason) {
        try {
            manager.verifyLicense(null);
            fail("licence check passed");
        } catch (SecurityException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(reason));
        }
    }
}
