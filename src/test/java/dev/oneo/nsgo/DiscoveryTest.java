/*
 * Plays the network service discovery callbacks by hand through Robolectric's NsdManager shadow.
 * The engine advertises and browses, and the test reports the engine's own registration as found
 * and then as resolved. It then checks the reply frame, and that the stop ends the browse.
 */
package dev.oneo.nsgo;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.net.InetAddress;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNsdManager;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
  @Test
  public void browseReportsAnAdvertisedServiceUntilStopped() throws Exception {
    // Request 1 advertises Svc with TXT a=xyz; request 2 browses for it, then stops.
    EngineHarness engine = EngineHarness.start(
        "expect ENVIRONMENT",
        "send EXTENDED u8:EXT_DISCOVERY i32:1 u8:DISCOVERY_ADVERTISE str:\"_http._tcp\" str:\"Svc\" i32:8080 i32:6 hex:05613d78797a",
        "send EXTENDED u8:EXT_DISCOVERY i32:2 u8:DISCOVERY_BROWSE str:\"_http._tcp\"",
        "expect DISCOVERY_REPLY 20000",
        "send EXTENDED u8:EXT_DISCOVERY i32:2 u8:DISCOVERY_STOP",
        "sleep 20000");
    ShadowNsdManager nsd = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(NsdManager.class));
    // Callbacks can only be fired once the engine has registered its discovery listener for the
    // type.
    engine.until("a browse", () -> nsd.getDiscoveryListeners("_http._tcp") != null);
    NsdServiceInfo key = new NsdServiceInfo();
    key.setServiceName("Svc");
    key.setServiceType("_http._tcp");
    // The key carries only name and type, which is enough to find the registration the engine made
    // for request 1.
    NsdServiceInfo registered = nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(key));
    nsd.getDiscoveryListeners("_http._tcp").get(0).onServiceFound(registered);
    engine.until("a resolution", () -> !nsd.getResolveListeners(registered).isEmpty());
    // The address is set before the resolve callback fires, so the reply has a host to report,
    // here 127.0.0.1.
    registered.setHostAddresses(List.of(InetAddress.getByName("127.0.0.1")));
    nsd.getResolveListeners(registered).get(0).onServiceResolved(registered);
    // [i32 surface][i32 request][str error][u8 removal][str name][str type][str host][i32 port 8080]
    // [i32 TXT length][TXT]
    engine.await("^< DISCOVERY_REPLY\\(40\\) len=61 hex=00000000000000020000000000000000035376630000000a5f687474702e5f7463"
        + "70000000093132372e302e302e3100001f900000000605613d78797a ");
    // After DISCOVERY_STOP the shadow holds no discovery listener for the type.
    engine.until("the browse's end", () -> nsd.getDiscoveryListeners("_http._tcp") == null);
  }
}
