/*
 * Runs the client's load and reload against a local head-end. An Infocast carousel names the
 * profiles URL and the time, and the profiles give the demarcation, packages and entry point. The
 * entry point's provider discovery leads to the services port, where the BCG discovery lists the
 * EPG transports. Each test publishes that data on the HeadEnd built before it, starts a load or
 * reload through RenmeNo, and runs the service on the test thread with runService. It then checks
 * the events that were fired and what DvbipiInfo answers.
 */
package com.RenmeNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.peldezo.androidtv.Host;
import com.peldezo.androidtv.MainActivity;

import headend.HeadEnd;
import headend.HeadEnd.InfocastFile;
import headend.HeadEnd.Segment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The load and the reload of the DVB-IPI data from the head-end stand-in, and DvbipiInfo's answers. */
@RunWith(RobolectricTestRunner.class)
public class RenmeNoTest {
    /**
     * The time the Infocast var.utctime file carries, in seconds; EPG start times are whole days
     * from it, and getTime must answer it.
     */
    private static final long UTC = 1765933200L;
    private static final String PROFILES_HOST = "profiles.headend.test";
    /** The days the EPG transports carry, relative to the Infocast time: day 4 is carried by none. */
    private static final int[] EPG_DAYS = {-3, -2, -1, 0, 1, 2, 3};

    private HeadEnd headEnd;
    private int opchPort, entryPointPort, servicesPort, epgPort;
    private MainActivity activity;

    @Before
    public void headEnd() throws Exception {
        // One PeldeZo a process: each test starts as a new process would.
        Field instance = PeldeZo.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);

        // Four separate ports keep the carousel, entry point, services and EPG streams apart.
        opchPort = HeadEnd.freePort();
        entryPointPort = HeadEnd.freePort();
        servicesPort = HeadEnd.freePort();
        epgPort = HeadEnd.freePort();
        headEnd = new HeadEnd();
        headEnd.dns(PROFILES_HOST);
        // Provider discovery on the entry point: the only provider is DEM_19.headend.test, and its
        // Push sends the client to the services port.
        headEnd.dvbstp(entryPointPort, new Segment(1, 0, 1, """
                <ServiceDiscovery xmlns="urn:dvb:ipisdns:2006">
                  <ServiceProviderDiscovery>
                    <ServiceProvider DomainName="DEM_19.headend.test" Version="1">
                      <Offering><Push Address="127.0.0.1" Port="%d"/></Offering>
                    </ServiceProvider>
                  </ServiceProviderDiscovery>
                </ServiceDiscovery>""".formatted(servicesPort)));
        // BCG version 1 and events 1 for every day, published before the activity starts.
        epg(1, 1);
        activity = Host.launch();
    }

    @After
    public void close() {
        headEnd.close();
    }

    /** The infocast carousel and the profiles, for a client of the given demarcation; on port 80 the URL names none. */
    private void profiles(int demarcation, int port) throws Exception {
        // The served port decides the URL: at 80 the URL carries no port. Demarcation picks the
        // provider, and the packages UTX32|UTX64 select package UTX32, so only service 1 gets a
        // channel.
        int http = headEnd.profiles(port, """
                {"resultCode":0,"resultData":{"demarcation":%d,"clientSegment":1,"partition":2,"tvWholesaler":1,
                 "clientVersion":3,"tvPackages":"UTX32|UTX64","adminCode":"1234"}}""".formatted(demarcation), """
                {"resultCode":0,"resultData":{"dvbConfig":{"dvbServiceProvider":"headend.test","dvbEntryPoint":"127.0.0.1:%d"}}}"""
                .formatted(entryPointPort));
        // Two Infocast files: the profiles URL under cfg.resources.url and the time under
        // var.utctime, both as decimal text.
        headEnd.infocast(opchPort,
                new InfocastFile(0x0001, 0x4000, "cfg.resources.url", ("http://" + PROFILES_HOST + (http == 80 ? "" : ":" + http) + "/appserver").getBytes()),
                new InfocastFile(0x0007, 0x0001, "var.utctime", Long.toString(UTC).getBytes()));
    }

    /** The EPG segment of a day: service head (length, UID, name), its start time, then the events. */
    private static byte[] epgSegment(int day, String events) {
        byte[] name = "Uno".getBytes(StandardCharsets.US_ASCII);
        byte[] text = events.getBytes(StandardCharsets.US_ASCII);
        // 7 fixed head bytes plus the name, 8 bytes for two ints, then the text; with name Uno and
        // events "events 1" that is 7 + 3 + 8 + 8 = 26 bytes.
        ByteBuffer segment = ByteBuffer.allocate(7 + name.length + 8 + text.length);
        // The length field counts the bytes after the first three, 23 in that example; the start
        // time is UTC plus day times 86400, so day -3 gives UTC - 259200.
        segment.put((byte) 0).putShort((short) (segment.capacity() - 3)).putShort((short) 1).put((byte) 0)
                .put((byte) name.length).put(name).putInt(0).putInt((int) (UTC + day * 86400L)).put(text);
        return segment.array();
    }

    /**
     * The EPG carousel, and its discovery: one transport a day, each with one segment, today's at the
     * given version, today's and day 1's segments with the given events.
     */
    private void epg(int todayVersion, int events) throws Exception {
        StringBuilder transports = new StringBuilder();
        Segment[] segments = new Segment[EPG_DAYS.length];
        for (int i = 0; i < EPG_DAYS.length; i++) {
            // Only today's segment (EPG_DAYS[i] == 0, at i = 3) takes the given version; every
            // other day stays at 1.
            int version = EPG_DAYS[i] == 0 ? todayVersion : 1;
            // All seven transports point at the same epgPort and differ by segment ID, from 0x100
            // for day -3 up to 0x106 for day 3.
            transports.append("""
                    <DVBBINSTP Source="day%d" Address="127.0.0.1" Port="%d">
                      <PayloadId Id="0xF1"><Segment ID="0x%X" Version="%d"/></PayloadId>
                    </DVBBINSTP>""".formatted(i, epgPort, 0x100 + i, version));
            // Days 0 and 1 carry the given events; the others carry their version, which is always
            // 1.
            String text = "events " + (EPG_DAYS[i] == 0 || EPG_DAYS[i] == 1 ? events : version);
            segments[i] = new Segment(0xF1, 0x100 + i, version, epgSegment(EPG_DAYS[i], text));
        }
        // The BCG discovery segment takes today's version, so changing today's version changes
        // that segment's version too.
        services(todayVersion, transports.toString());
        headEnd.dvbstp(epgPort, segments);
    }

    /** The services, packages and BCG discovery, with the BCG's transports. */
    private void services(int bcgVersion, String transports) throws Exception {
        // Payloads 2, 5 and 6 carry broadcast, package and BCG discovery. Service 1 is HD
        // (ServiceType 25) and sits at channel 7 in UTX32; service 2 is only in OTHER, which the
        // profile's packages do not name.
        headEnd.dvbstp(servicesPort,
                new Segment(2, 0, 1, """
                        <ServiceDiscovery xmlns="urn:dvb:ipisdns:2006" xmlns:mpeg7="urn:tva:mpeg7:2005">
                          <BroadcastDiscovery DomainName="headend.test" Version="1"><ServiceList>
                            <SingleService>
                              <ServiceLocation><IPMulticastAddress Address="239.0.0.1" Port="8208"/></ServiceLocation>
                              <TextualIdentifier ServiceName="1" logoURI="uno.png"/>
                              <SI ServiceType="25"><Name>Uno HD</Name><Description>Primera</Description></SI>
                            </SingleService>
                            <SingleService>
                              <ServiceLocation><IPMulticastAddress Address="239.0.0.2" Port="8208"/></ServiceLocation>
                              <TextualIdentifier ServiceName="2" logoURI="dos.png"/>
                              <SI ServiceType="1"><Name>Dos</Name></SI>
                            </SingleService>
                          </ServiceList></BroadcastDiscovery>
                        </ServiceDiscovery>"""),
                new Segment(5, 0, 1, """
                        <ServiceDiscovery xmlns="urn:dvb:ipisdns:2006">
                          <PackageDiscovery DomainName="headend.test" Version="1">
                            <Package Id="1"><PackageName>UTX32</PackageName>
                              <Service><TextualID ServiceName="1"/><LogicalChannelNumber>7</LogicalChannelNumber></Service>
                            </Package>
                            <Package Id="2"><PackageName>OTHER</PackageName>
                              <Service><TextualID ServiceName="2"/><LogicalChannelNumber>9</LogicalChannelNumber></Service>
                            </Package>
                          </PackageDiscovery>
                        </ServiceDiscovery>"""),
                new Segment(6, 0, bcgVersion, """
                        <ServiceDiscovery xmlns="urn:dvb:ipisdns:2006">
                          <BCGDiscovery DomainName="headend.test" Version="1">
                            <BCG Id="EPG"><Name>EPG</Name><TransportMode>%s</TransportMode></BCG>
                          </BCGDiscovery>
                        </ServiceDiscovery>""".formatted(transports)));
    }

    /** A day's transport on its own port, with segments 0x10 and 0x11 of the given versions and events. */
    private String transport(int port, int day, int version10, String events10, int version11, String events11) throws Exception {
        // Both of the day's segments go out on the transport's own port, each at its own version.
        headEnd.dvbstp(port, new Segment(0xF1, 0x10, version10, epgSegment(day, events10)),
                new Segment(0xF1, 0x11, version11, epgSegment(day, events11)));
        return """
                <DVBBINSTP Source="day%d" Address="127.0.0.1" Port="%d">
                  <PayloadId Id="0xF1"><Segment ID="0x10" Version="%d"/><Segment ID="0x11" Version="%d"/></PayloadId>
                </DVBBINSTP>""".formatted(day, port, version10, version11);
    }

    /** Runs what RenmeNo.startActionLoad or startActionReload asked for, and returns the URLs it loaded. */
    private List<String> runService() {
        Intent intent = shadowOf(activity).getNextStartedService();
        // Every started service intent is drained, and only the last one is kept.
        for (Intent next = intent; next != null; next = shadowOf(activity).getNextStartedService()) {
            intent = next;
        }
        // On the calling thread, as the service's worker runs it; the events wait in the main looper.
        Robolectric.buildIntentService(RenmeNo.class, intent).create().get().onHandleIntent(intent);
        return Host.loadedUrls();
    }

    private static String epgReady(int day) {
        // The JavaScript URL compared with the loaded URLs to find each day's epgReady event.
        return "javascript:cordova.fireDocumentEvent('epgReady', {'day':" + day + "});";
    }

    /** The day's EPG segments as DvbipiInfo answers them, in no order. */
    private static Set<String> epgAnswer(int day) throws Exception {
        Host.Answer answer = Host.call("DvbipiInfo", "getEpg", Integer.toString(day));
        JSONArray segments = new JSONArray(answer.text());
        byte[][] answered = new byte[segments.length()][];
        for (int s = 0; s < answered.length; s++) {
            JSONArray segment = segments.getJSONArray(s);
            answered[s] = new byte[segment.length()];
            for (int i = 0; i < answered[s].length; i++) {
                // The cast keeps the low 8 bits, so each value becomes the same byte whether the
                // answer writes it as signed or unsigned.
                answered[s][i] = (byte) segment.getInt(i);
            }
        }
        return segments(answered);
    }

    private static Set<String> segments(byte[]... segments) {
        Set<String> set = new HashSet<>();
        for (byte[] segment : segments) {
            // Byte arrays compare by identity, so each one becomes its Arrays.toString text; the
            // set ignores order and merges equal segments.
            set.add(Arrays.toString(segment));
        }
        return set;
    }

    @Test
    public void loadFetchesChannelsAndEpgFromTheHeadEnd() throws Exception {
        profiles(19, 0);
        assertEquals("error", Host.call("DvbipiInfo", "getChannels").text());
        assertNull("no day is stored yet", PeldeZo.getInstance().packDataForDay(0));

        // Loads from the Infocast carousel on opchPort; runService then runs the intent this
        // started.
        RenmeNo.startActionLoad(activity, "127.0.0.1", Integer.toString(opchPort), "127.0.0.1");
        List<String> urls = runService();
        assertTrue(urls.contains(Host.event("channelsReady")));
        for (int day = -3; day <= 3; day++) {
            // One epgReady for each carried day, from -3 through 3.
            assertTrue(urls.contains(epgReady(day)));
        }
        JSONObject channels = new JSONObject(Host.call("DvbipiInfo", "getChannels").text());
        assertEquals(2, channels.length());
        JSONObject uno = channels.getJSONObject("1");
        assertEquals("Uno HD", uno.getString("name"));
        // group is service 1's IPMulticastAddress as address:port; channel 7 comes from package
        // UTX32, which the profile names, and HD from ServiceType 25.
        assertEquals("239.0.0.1:8208", uno.getString("group"));
        assertEquals(7, uno.getInt("channel"));
        assertTrue(uno.getBoolean("HD"));
        JSONObject dos = channels.getJSONObject("2");
        assertFalse("not in the client's packages", dos.has("channel"));

        // Each carried day answers with its one segment; day 4 is in no transport, so getEpg fails
        // with that message.
        assertEquals(segments(epgSegment(0, "events 1")), epgAnswer(0));
        assertEquals(segments(epgSegment(-3, "events 1")), epgAnswer(-3));
        Host.Answer noDay = Host.call("DvbipiInfo", "getEpg", "4");
        assertFalse(noDay.ok());
        assertEquals("EPG not available", noDay.text());

        JSONObject admin = new JSONObject(Host.call("DvbipiInfo", "getAdmin").text());
        assertEquals("1234", admin.getString("adminCode"));
        assertEquals("UTX32|UTX64", admin.getString("tvPackages"));
        // miViewTvWS equals the address and port of the provider's Push, which is the services
        // port.
        assertEquals("127.0.0.1:" + servicesPort, admin.getString("miViewTvWS"));
        assertEquals(UTC, new JSONObject(Host.call("DvbipiInfo", "getTime").text()).getLong("date"));
    }

    @Test
    public void reloadFetchesOnlyWhatChanged() throws Exception {
        profiles(19, 0);
        RenmeNo.startActionLoad(activity, "127.0.0.1", Integer.toString(opchPort), "127.0.0.1");
        runService();

        // Today's segment has a new version; day 1's bytes change while its version stays.
        epg(2, 2);
        RenmeNo.startActionReload(activity, "127.0.0.1", Integer.toString(opchPort), "127.0.0.1");
        runService();

        // Today's version moved from 1 to 2, so its new bytes replace the stored ones.
        assertEquals(segments(epgSegment(0, "events 2")), epgAnswer(0));
        assertEquals("the same version is not fetched again", segments(epgSegment(1, "events 1")), epgAnswer(1));

        // Now today's bytes change while its new version stays.
        epg(2, 3);
        RenmeNo.startActionReload(activity, "127.0.0.1", Integer.toString(opchPort), "127.0.0.1");
        runService();
        assertEquals("a fetched version is not fetched again", segments(epgSegment(0, "events 2")), epgAnswer(0));
    }

    @Test
    public void partialUpdateFromAnotherDaysSegmentsLeavesThatDayAsItWas() throws Exception {
        profiles(19, 0);
        int today = HeadEnd.freePort(), tomorrow = HeadEnd.freePort();
        // Before the reload, day 0 holds a0 and b0 at version 1, and day 1 holds a1 and b1 at
        // version 2, each day on its own port.
        services(1, transport(today, 0, 1, "a0", 1, "b0") + transport(tomorrow, 1, 2, "a1", 2, "b1"));
        RenmeNo.startActionLoad(activity, "127.0.0.1", Integer.toString(opchPort), "127.0.0.1");
        runService();

        // Today's 0x10 now has tomorrow's version, so today is patched from tomorrow's segments.
        services(2, transport(today, 0, 2, "a1", 3, "c0") + transport(tomorrow, 1, 2, "a1", 2, "b1"));
        RenmeNo.startActionReload(activity, "127.0.0.1", Integer.toString(opchPort), "127.0.0.1");
        runService();

        // Tomorrow's segments, with their day 1 start time, still answer for day 1 after the
        // reload.
        assertEquals(segments(epgSegment(1, "a1"), epgSegment(1, "b1")), epgAnswer(1));
    }

    @Test
    public void profileServiceDownEndsTheLoad() throws Exception {
        // No profiles() call: the URL names a free port where the head-end serves nothing, so
        // fetching the profile fails.
        headEnd.infocast(opchPort,
                new InfocastFile(0x0001, 0x4000, "cfg.resources.url", ("http://" + PROFILES_HOST + ":" + HeadEnd.freePort() + "/appserver").getBytes()),
                new InfocastFile(0x0007, 0x0001, "var.utctime", Long.toString(UTC).getBytes()));
        RenmeNo.startActionLoad(activity, "127.0.0.1", Integer.toString(opchPort), "127.0.0.1");

        assertFalse(runService().contains(Host.event("channelsReady")));
        assertEquals("error", Host.call("DvbipiInfo", "getChannels").text());
    }

    @Test
    public void profileUrlWithoutPortTakesPort80() throws Exception {
        // The profiles are served on port 80, so the Infocast URL names no port.
        profiles(19, 80);
        RenmeNo.startActionLoad(activity, "127.0.0.1", Integer.toString(opchPort), "127.0.0.1");
        assertTrue(runService().contains(Host.event("channelsReady")));
    }

    @Test
    public void demarcationWithoutServiceProviderLoadsNoChannels() throws Exception {
        // The provider discovery lists only DEM_19.headend.test, so a client of demarcation 20
        // finds no provider.
        profiles(20, 0);
        RenmeNo.startActionLoad(activity, "127.0.0.1", Integer.toString(opchPort), "127.0.0.1");
        List<String> urls = runService();

        assertFalse(urls.contains(Host.event("channelsReady")));
        assertEquals("error", Host.call("DvbipiInfo", "getChannels").text());
        // The admin data comes from the profile, so it is there even though no channels load.
        assertEquals("1234", new JSONObject(Host.call("DvbipiInfo", "getAdmin").text()).getString("adminCode"));
    }
}
