package printer.service2;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static printer.service2.TestData.fails;

import app.printer.reset.CounterReader;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.w3c.dom.Element;

import pro.wicreset.android.MainActivity;
import stubs.Host;
import stubs.PrinterAgent;

/** Job 23: a reset plan built here, checked and run against the printer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HashesTest {
    static final String ZERO = "0x30 0 0x31 0 0x34 0 0x35 0";
    // 80%: 5600 of 7000 and 2880 of 3600.
    static final String EIGHTY = "0x30 0xE0 0x31 0x15 0x34 0x40 0x35 0x0B";
    static final String CLOSE = "<close><query>0x100 $byte</query><var>$byte : $byte 0xFE &amp;</var>"
            + "<write>0x100 $byte</write></close>";

    PrinterProfile installed;
    CounterReader reader;

    @Before
    public void start() throws Exception {
        Host.install(RuntimeEnvironment.getApplication());
        PrinterAgent.reset();
        installed = profile("");
        reader = new CounterReader(6, new SnmpClient(InetAddress.getByName(PrinterAgent.address()),
                new CounterReader(5, ShadowNetwork.newInstance(1))));
    }

    @After
    public void stop() {
        ((SnmpClient) reader.client).close();
    }

    /** The read profile as PrinterController merges it from zx100.xml's devices. */
    static PrinterProfile profile(String extraCounter) throws IOException {
        String text = new String(HashesTest.class.getResourceAsStream("/zx100.xml").readAllBytes(), UTF_8);
        Element data = ProfileUtils.parseXmlDocument(text.replace("</query>", extraCounter + "</query>"));
        Element item = data.getOwnerDocument().createElement("zx100_dd4");
        for (Element device : ProfileUtils.getChildElements(ProfileUtils.findChildElement(data, "devices", true))) {
            for (Element child : ProfileUtils.getChildElements(device)) {
                if (child.getTagName().matches("service|memory|serial|waste")) {
                    item.appendChild(child.cloneNode(true));
                }
            }
        }
        return new PrinterProfile(item);
    }

    /** The server's plan: the same profile plus keyword, reset steps, source class and aliases. */
    static String plan(PrinterProfile device, String reset) {
        return "<printers version=\"1\">" + PrinterProfile.toXmlString(device.element)
                .replace("</service>", "<keyword>113 7 201 58 14 233 90 66</keyword></service>")
                .replace("</waste>", "<reset>" + reset + "</reset></waste>")
                .replace("</zx100_dd4>", "<information><source_class>" + PrinterController.PROFILE_BUILTIN
                        + "</source_class></information><aliases><alias>ZX-100</alias></aliases></zx100_dd4>")
                + "</printers>";
    }

    static Hashes hashes(PrinterProfile device, String xml) throws IOException {
        return new Hashes(xml, device.tag, Hashes.sha256Hex(xml.getBytes(UTF_8)), device);
    }

    Hashes hashes(String reset) throws IOException {
        return hashes(installed, plan(installed, reset));
    }

    @Test
    public void aPlanWithAnotherHashRootOrCloseIsRefused() {
        String xml = plan(installed, ZERO);
        fails("Niezgodny skrót pobranego profilu",
                () -> new Hashes(xml, "zx100_dd4", Hashes.sha256Hex(new byte[0]), installed));
        fails(ProfileUtils.invalidProfileData().getMessage(),
                () -> hashes(installed, xml.replace("version=\"1\"", "version=\"2\"")));
        fails(ProfileUtils.invalidProfileData().getMessage(),
                () -> new Hashes(xml, "other", Hashes.sha256Hex(xml.getBytes(UTF_8)), installed));
        fails("Nieobsługiwane zakończenie resetu", () -> hashes(ZERO + CLOSE.replace("0xFE", "0xFD")));
    }

    @Test
    public void planCountersReturnsThePlannedRegistersWithoutWriting() throws IOException {
        PrinterAgent.setEeprom(0x100, 0x0F);
        Map<Integer, Integer> before = PrinterAgent.eepromSnapshot();
        Map<Integer, Integer> expected = new TreeMap<>(Map.of(0x30, 0, 0x31, 0, 0x34, 0, 0x35, 0, 0x100, 0x0E));
        try (Hashes plan = hashes(ZERO + CLOSE)) {
            assertEquals(expected, plan.planCounters(reader, 0));
            assertEquals(before, PrinterAgent.eepromSnapshot());
            fails("Profil nie ustawia wszystkich liczników na 80%", () -> plan.planCounters(reader, 80));
        }
        try (Hashes plan = hashes("0x30 0 0x31 0")) {
            fails("Profil nie ustawia wszystkich liczników na 0%", () -> plan.planCounters(reader, 0));
        }
    }

    @Test
    public void theFreeTargetNeedsACounterAbove95Percent() throws IOException {
        try (Hashes plan = hashes(EIGHTY)) {
            fails("trial_already_at_target", () -> plan.planCounters(reader, 80));
            PrinterAgent.setEeprom(0x34, 0xA8); // 3240 of 3600: 90%
            PrinterAgent.setEeprom(0x35, 0x0C);
            fails("trial_threshold_not_met", () -> plan.planCounters(reader, 80));
            PrinterAgent.setEeprom(0x30, 0x1B); // 6683 of 7000: 95.5%
            PrinterAgent.setEeprom(0x31, 0x1A);
            assertEquals(Map.of(0x30, 0xE0, 0x31, 0x15, 0x34, 0x40, 0x35, 0x0B), plan.planCounters(reader, 80));
        }
    }

    @Test
    public void performResetWritesEachStepAndTheCloseStepOnce() throws IOException {
        MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        PrinterAgent.setEeprom(0x100, 0x0F);
        Map<Integer, Integer> expected = PrinterAgent.eepromSnapshot();
        expected.putAll(Map.of(0x30, 0, 0x31, 0, 0x34, 0, 0x35, 0, 0x100, 0x0E));
        try (Hashes plan = hashes(ZERO + CLOSE)) {
            plan.performReset(reader, host);
            assertEquals(expected, PrinterAgent.eepromSnapshot());
            fails("reset_plan_consumed", () -> plan.performReset(reader, host));
            fails("reset_plan_consumed", () -> plan.planCounters(reader, 0));
        }
    }

    @Test
    public void maskForLeavesOutCounterBitsAndAddsTheLockBit() throws IOException {
        PrinterProfile device = profile("<counter><entry>0x100 0x101<filter>0xF00F 0 1</filter></entry>"
                + "<min>0</min><max>255</max></counter>");
        try (Hashes open = hashes(device, plan(device, ZERO));
             Hashes closing = hashes(device, plan(device, ZERO + CLOSE))) {
            assertEquals(0, open.maskFor(0x30, true));
            assertEquals(0xFF, open.maskFor(0x30, false));
            assertEquals(0xFF, open.maskFor(0x40, true));
            assertEquals(0xF0, open.maskFor(0x100, true));
            assertEquals(0x0F, open.maskFor(0x101, true));
            assertEquals(0xF1, closing.maskFor(0x100, true));
        }
    }

    @Test
    public void closeWipesTheStepsAndTheKeyword() throws IOException {
        Hashes plan = hashes(ZERO);
        int[] keyword = plan.keywordBytes;
        int[] step = plan.steps.get(0);
        assertArrayEquals(new int[]{113, 7, 201, 58, 14, 233, 90, 66}, keyword);
        assertEquals(1, plan.aliases.size());
        plan.close();
        assertArrayEquals(new int[8], keyword);
        assertArrayEquals(new int[2], step);
        assertTrue(plan.steps.isEmpty() && plan.aliases.isEmpty());
        fails("reset_plan_consumed", () -> plan.planCounters(reader, 0));
    }
}
