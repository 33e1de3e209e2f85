/*
 * Checks three XML discovery parsers against small inline documents: service providers keyed by
 * domain name, broadcast services keyed by service name, and schedule events keyed first by
 * service and then by programme CRID. Each test builds a fresh parser and feeds it UTF-8 bytes
 * through the xml helper. It then asserts on the entries of the returned map, checking both fully
 * described elements and bare ones whose fields fall back to defaults. The tests share no state
 * and run under Robolectric.
 */
package com.RenmeNo.dvbipi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryParsersTest {

    /**
     * Turns a literal document into the UTF-8 byte stream that each parser's parse method takes in
     * these tests.
     */
    private static InputStream xml(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void serviceProvidersByDomainNameWithTheirPushAddress() throws Exception {
        // Two providers with different DomainName values give two map keys. The first also has a
        // payload list and the second only a push address, so the entry is built from the Push
        // element alone.
        HashMap<String, ServiceProviderDiscoveryXmlParser.Entry> providers = new ServiceProviderDiscoveryXmlParser().parse(xml("""
                <ServiceDiscovery xmlns="urn:dvb:ipisdns:2006">
                  <ServiceProviderDiscovery Version="3">
                    <ServiceProvider DomainName="DEM_19.headend.test" Version="1">
                      <Offering><Push Address="239.0.2.129" Port="3937"/><PayloadList><PayloadId Id="2"/></PayloadList></Offering>
                    </ServiceProvider>
                    <ServiceProvider DomainName="DEM_20.headend.test" Version="1">
                      <Offering><Push Address="239.0.2.130" Port="3938"/></Offering>
                    </ServiceProvider>
                  </ServiceProviderDiscovery>
                </ServiceDiscovery>"""));

        assertEquals(2, providers.size());
        // The Push element's Address and Port become the entry's address and port, with the port
        // parsed to an int.
        assertEquals("239.0.2.129", providers.get("DEM_19.headend.test").address);
        assertEquals(3937, providers.get("DEM_19.headend.test").port);
        assertEquals(3938, providers.get("DEM_20.headend.test").port);
    }

    @Test
    public void broadcastServicesWithTheirLocationAndServiceInformation() throws Exception {
        // The first service carries every optional part: logo, description, genre with subgenre,
        // parental rating, replacement service and coded audio. The second has only a name and a
        // one-level genre, so its assertions check the defaults.
        HashMap<String, BroadcastDiscoveryXmlParser.Entry> services = new BroadcastDiscoveryXmlParser().parse(xml("""
                <ServiceDiscovery xmlns="urn:dvb:ipisdns:2006" xmlns:mpeg7="urn:tva:mpeg7:2005">
                  <BroadcastDiscovery DomainName="headend.test" Version="1"><ServiceList>
                    <SingleService>
                      <ServiceLocation><IPMulticastAddress Address="239.0.0.1" Port="8208"/></ServiceLocation>
                      <TextualIdentifier ServiceName="1" logoURI="uno.png"/>
                      <SI ServiceType="25">
                        <Name>Uno HD</Name><Description>Primera</Description>
                        <Genre href="urn:tva:metadata:cs:ContentCS:2005:3.1"><Name>Ficcion</Name></Genre>
                        <ParentalGuidance><mpeg7:ParentalRating href="urn:dvb:iptv:rating:2014:7"/></ParentalGuidance>
                        <ReplacementService><TextualIdentifier ServiceName="2"/></ReplacementService>
                      </SI>
                      <AudioAttributes><Coding href="urn:mpeg:mpeg7:cs:AudioCodingFormatCS:2001:AC3"/></AudioAttributes>
                    </SingleService>
                    <SingleService>
                      <ServiceLocation><IPMulticastAddress Address="239.0.0.2" Port="8209"/></ServiceLocation>
                      <TextualIdentifier ServiceName="2"/>
                      <SI ServiceType="1"><Name>Dos</Name><Genre href="urn:tva:metadata:cs:ContentCS:2005:4"/></SI>
                      <AudioAttributes><Coding href="urn:mpeg:mpeg7:cs:AudioCodingFormatCS:2001:MP2"/></AudioAttributes>
                    </SingleService>
                  </ServiceList></BroadcastDiscovery>
                </ServiceDiscovery>"""));

        // Entries are keyed by the TextualIdentifier ServiceName, not by the BroadcastDiscovery
        // DomainName.
        BroadcastDiscoveryXmlParser.Entry uno = services.get("1");
        assertEquals("1", uno.serviceName);
        assertEquals("uno.png", uno.uriLogoServiceName);
        assertEquals("239.0.0.1", uno.address);
        assertEquals(8208, uno.port);
        assertEquals("Uno HD", uno.name);
        assertEquals("Primera", uno.description);
        // The genre href ends in "3.1", which splits at the dot: 3 becomes the genre and 1 the
        // subgenre.
        assertEquals(3, uno.genre);
        assertEquals(1, uno.subgenre);
        // The rating is the number at the end of the ParentalRating href, 7 here; the mpeg7 prefix
        // must resolve through its namespace declaration.
        assertEquals(7, uno.parentalRating);
        // The ServiceType value 25 is expected both in flags and as a true HD field; the second
        // service's type 1 gives false.
        assertEquals(25, uno.flags);
        assertTrue(uno.HD);
        // This follows the audio Coding href: the AC3 one gives true, and the MP2 one in the
        // second service gives false.
        assertTrue(uno.dolby);
        // The replacement is the ServiceName inside ReplacementService; a service without that
        // element keeps null.
        assertEquals("2", uno.replacementService);

        BroadcastDiscoveryXmlParser.Entry dos = services.get("2");
        assertEquals("Dos", dos.name);
        assertEquals(4, dos.genre);
        // A genre href with no dot, ending in "4", gives genre 4 and subgenre 0.
        assertEquals(0, dos.subgenre);
        assertFalse(dos.HD);
        assertFalse(dos.dolby);
        assertNull(dos.replacementService);
    }

    @Test
    public void scheduleEventsByService() throws Exception {
        // Two Schedule elements give the outer map two keys. The first holds one fully described
        // event and one bare event, and the second holds only a Program reference.
        HashMap<String, HashMap<String, ProgramDescriptionXmlParser.Entry>> schedules = new ProgramDescriptionXmlParser().parse(xml("""
                <TVAMain xmlns="urn:tva:metadata:2005" xmlns:mpeg7="urn:tva:mpeg7:2005">
                  <ProgramDescription>
                    <ProgramLocationTable>
                      <Schedule serviceIDRef="1.headend.test">
                        <ScheduleEvent>
                          <Program crid="crid://headend.test/101"/>
                          <InstanceDescription>
                            <Title>Noticias</Title>
                            <Genre href="urn:tva:metadata:cs:ContentCS:2005:3.1"><Name>Ficcion</Name></Genre>
                            <ParentalGuidance><mpeg7:ParentalRating href="urn:dvb:iptv:rating:2014:18"/></ParentalGuidance>
                          </InstanceDescription>
                          <PublishedStartTime>2025-12-17T21:00:00.000+0100</PublishedStartTime>
                          <PublishedDuration>PT1H30M</PublishedDuration>
                          <EventDuration>PT45M</EventDuration>
                          <ImmediateViewing value="true"/>
                          <UserActionList>
                            <mpeg7:ActionType><mpeg7:Name>Record</mpeg7:Name></mpeg7:ActionType>
                            <mpeg7:ActionType><mpeg7:Name>Remind</mpeg7:Name></mpeg7:ActionType>
                          </UserActionList>
                        </ScheduleEvent>
                        <ScheduleEvent>
                          <Program crid="crid://headend.test/102"/>
                          <InstanceDescription><Title>Cine</Title><Genre href="urn:tva:metadata:cs:ContentCS:2005:4"/></InstanceDescription>
                        </ScheduleEvent>
                      </Schedule>
                      <Schedule serviceIDRef="2.headend.test">
                        <ScheduleEvent><Program crid="crid://headend.test/201"/></ScheduleEvent>
                      </Schedule>
                    </ProgramLocationTable>
                  </ProgramDescription>
                </TVAMain>"""));

        assertEquals(2, schedules.size());
        // The serviceIDRef "1.headend.test" gives the outer key "1", and each event is stored
        // under its Program crid.
        ProgramDescriptionXmlParser.Entry news = schedules.get("1").get("crid://headend.test/101");
        assertEquals("Noticias", news.title);
        assertEquals(3, news.genre);
        assertEquals(1, news.subgenre);
        assertEquals(18, news.parentalRating);
        // The start is the instant of PublishedStartTime with its +0100 offset applied, held as
        // epoch milliseconds.
        assertEquals(new Date(1766001600000L), news.publishedStartTime);
        // PT1H30M is 60 + 30 = 90 minutes, so publishedDuration is a Date 90 × 60000 = 5,400,000
        // ms from the epoch; PT45M gives 2,700,000 ms.
        assertEquals("durations as that many milliseconds", new Date(90 * 60000L), news.publishedDuration);
        assertEquals(new Date(45 * 60000L), news.eventDuration);
        // ImmediateViewing's value attribute becomes the boolean, and each ActionType's Name text
        // is collected in document order.
        assertTrue(news.immediateViewing);
        assertEquals(Arrays.asList("Record", "Remind"), news.userActionList);
        ProgramDescriptionXmlParser.Entry film = schedules.get("1").get("crid://headend.test/102");
        assertEquals(4, film.genre);
        assertEquals(0, film.subgenre);
        // An event with only a Program element still gets an entry under its crid.
        assertTrue(schedules.get("2").containsKey("crid://headend.test/201"));
    }
}
