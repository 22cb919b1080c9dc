/*
 * Drives V1DiagnosisProcessor with hand-built engine frames and checks the page JSON it sends,
 * together with the posts and control commands it returns to the engine. setUp builds the
 * processor on a DiagnosticPackageRunner's ProcessorContext and swaps in EngineClient, so posts
 * land in replies, commands in controls and every page in pages. frame() and body() write the
 * binary layout that SharedMessage.parse reads, so each screen is given as type, state, flag,
 * button, item count, title and body. Every queue poll waits at most 5 s, so a missing page or
 * reply fails the test instead of hanging it.
 */
package com.draronex.appcore.diagnosis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.draronex.appcore.ApplicationContext;
import com.draronex.appcore.DiagnosticPackageRunner;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.legacycore.SharedMessage;
import com.peldatix.DiagnosticApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Screens of a running package through V1DiagnosisProcessor and the Pt* processors, on the
 * ProcessorContext that DiagnosticPackageRunner builds: frames in, page JSON and replies out.
 */
@RunWith(RobolectricTestRunner.class)
public class V1DiagnosisProcessorTest {
    /**
     * Unbounded queues filled by the processor and drained by timed polls; an item a test doesn't
     * poll is still there for that test's next poll.
     */
    private final BlockingQueue<DiagnosticMessage> pages = new LinkedBlockingQueue<>();
    /**
     * Control commands as "command:param", for example "UNLOCK_WITH_SELECTED_KEY:65532".
     */
    private final BlockingQueue<String> controls = new LinkedBlockingQueue<>();
    /**
     * Messages the processors post to the engine, parsed back so their header fields can be read.
     */
    private final BlockingQueue<SharedMessage> replies = new LinkedBlockingQueue<>();
    private ProcessorContext context;
    private V1DiagnosisProcessor processor;

    @Before
    public void setUp() throws Exception {
        DiagnosticApplication app = (DiagnosticApplication) RuntimeEnvironment.getApplication();
        ApplicationContext applicationContext = new ApplicationContext(app.getEnvironmentBuilder());
        // start() builds the package manager before the runner; the end screen reports to it
        Method init = ApplicationContext.class.getDeclaredMethod("initDiagnosticPackageManager");
        init.setAccessible(true);
        init.invoke(applicationContext);
        DiagnosticPackageRunner runner = new DiagnosticPackageRunner(applicationContext, null);

        // The runner only supplies the ProcessorContext; the tests never start it.
        context = runner.getProcessorContext();
        context.setDavmDummyServiceClient(new EngineClient(app));
        context.setDiagnosticToFrontEndCallback(new IDiagnosticToFrontEndCallback() {
            @Override
            public void onDiagnosticMessageArrived(DiagnosticMessage message) {
                DiagnosticMessage copy = new DiagnosticMessage();
                copy.setCode(message.getCode());
                copy.setBody(message.getBody());
                pages.add(copy);
            }

            @Override
            public void onDiagnosticUserMessageArrived(int msgType, int msgCode, byte[] msgContent) {
            }
        });
        processor = new V1DiagnosisProcessor(context);

        DiagnosticPackageInfo packageInfo = new DiagnosticPackageInfo();
        packageInfo.setApplicationId("TESTCAR_DEMO");
        packageInfo.setText("Test car");
        packageInfo.setSelectedCulture("en");
        context.setCurrentPackage(packageInfo);
        // as the runner's startProcessEngine
        processor.onAppRun(packageInfo);
        processor.enter(-1);
        context.open();
    }

    @Test
    public void screenFramesBecomeTheirPages() throws Exception {
        // A menu (type 1) with two items gives page code 1, whose items are the two texts in
        // order.
        JSONObject menu = show(frame(1, 0, 0, 0, 2, "Engine", body("Read codes", "Live data")), 1);
        assertEquals("Engine", menu.getString("title"));
        assertArrayEquals(new Object[]{"Read codes", "Live data"}, menu.getJSONArray("items").toArray());

        JSONObject message = show(frame(4, 0, 0, 0, 0, "Notice", body("Turn the ignition on")), 4);
        assertEquals("Notice", message.getString("title"));
        assertEquals("Turn the ignition on", message.getString("text"));

        // flag 'D' (68): a numeric field, item count = maximum length
        JSONObject input = show(frame(5, 0, 68, 0, 4, "Odometer", body("Mileage", "100")), 5);
        JSONObject field = input.getJSONArray("fields").getJSONObject(0);
        assertEquals("Mileage", field.getString("fieldText"));
        assertEquals("NUMERIC", field.getString("fieldType"));
        assertEquals("100", field.getJSONArray("defaultValue").getString(0));
        assertEquals(4, field.getIntValue("maxLen"));

        // The word after the list's texts, 1 here, comes out as maxSelectedNum.
        JSONObject list = show(frame(13, 0, 0, 0, 2, "Systems", body("ABS", "SRS", (short) 1)), 13);
        assertArrayEquals(new Object[]{"ABS", "SRS"}, list.getJSONArray("items").toArray());
        assertEquals(1, list.getIntValue("maxSelectedNum"));

        // button bit 2: erase; state 1: a button mask byte per code
        JSONObject dtc = show(frame(9, 1, 0, 0x02, 1, "Codes",
                body("P0300", "Misfire", "Current", "", "", "Clear", "", "", "", (short) 0, new byte[]{5})), 9);
        JSONObject code = dtc.getJSONArray("items").getJSONObject(0);
        assertEquals("P0300", code.getString("name"));
        assertEquals("Misfire", code.getString("text"));
        assertEquals("Current", code.getString("state"));
        assertEquals(5, code.getIntValue("btnMask"));
        assertEquals(0xFFF1, dtc.getJSONObject("erase").getIntValue("key"));
        // The erase text comes from the sixth C string of the code item, "Clear".
        assertEquals("Clear", dtc.getJSONObject("erase").getString("text"));
        assertNull(dtc.get("freeze"));
        // a later code page without the erase button shows none
        dtc = show(frame(9, 1, 0, 0, 1, "Codes",
                body("P0300", "Misfire", "Current", "", "", "Clear", "", "", "", (short) 0, new byte[]{5})), 9);
        assertNull(dtc.get("erase"));

        // the engine's cloud request (17) goes to the zoo processor: without a session it is
        // refused to the page, and the engine is released
        JSONObject zoo = show(frame(17, 0, 0, 0, 0, "", body((short) 0, "{}")), 17);
        assertEquals(20004, zoo.getJSONObject("cloudServiceState").getIntValue("code"));
        // 65532 is 0xFFFC, the same key a held Back is released with in the next test.
        assertEquals("UNLOCK_WITH_SELECTED_KEY:65532", controls.poll(5, TimeUnit.SECONDS));
        // the same request from the engine itself
        processor.process(null, frame(17, 0, 0, 0, 0, "", body((short) 0, "{}")), null);
        assertEquals(17, pages.poll(5, TimeUnit.SECONDS).getCode());
        assertEquals("UNLOCK_WITH_SELECTED_KEY:65532", controls.poll(5, TimeUnit.SECONDS));

        // codes were shown, so the end first asks for the report's details and waits for them
        DiagnosticMessage page = endAnsweringTheReportPrompt(1);
        assertEquals(14, page.getCode());
        JSONObject end = JSON.parseObject(page.getBody());
        assertEquals(0, end.getIntValue("errorCode"));
        assertEquals("R.text.DIAGNOSEEND", end.getString("errorText"));
        // After the end page the engine gets STOP_LOW_LINK_DATA_LOG with a null parameter.
        assertEquals("STOP_LOW_LINK_DATA_LOG:null", controls.poll(5, TimeUnit.SECONDS));
        assertFalse(context.isRuning());
    }

    @Test
    public void answersReachTheEngineWithKeyAndText() throws Exception {
        show(frame(1, 0, 0, 0, 2, "Engine", body("Read codes", "Live data")), 1);
        // Selecting item 1 on the menu: the reply carries type 1, selected index 1 and the frame's
        // title.
        processor.userInput(new DiagnosisProcessor.UserInput(1, null));
        SharedMessage reply = reply();
        assertEquals(1, reply.getHeader().getFixedHeader().getType());
        assertEquals(1, reply.getHeader().getFixedHeader().getSelectedIndex());
        assertEquals("Engine", reply.getHeader().getTitle());
        // an empty item is not shown, but the answer carries the engine's own item index
        show(frame(1, 0, 0, 0, 3, "Engine", body("Read codes", "", "Live data")), 1);
        processor.userInput(new DiagnosisProcessor.UserInput(1, null));
        // With "" at engine index 1, shown item 1 is "Live data", whose engine index is 2.
        assertEquals(2, reply().getHeader().getFixedHeader().getSelectedIndex());

        // An input screen with flag 86 ('V') and an item count of 17, answered with a key and one
        // text.
        show(frame(5, 0, 86, 0, 17, "VIN", body("Enter the VIN", "")), 5);
        processor.userInput(new DiagnosisProcessor.UserInput(0xFFFA, new String[]{"WDB1234"}));
        reply = reply();
        assertEquals(0xFFFA, reply.getHeader().getFixedHeader().getSelectedIndex());
        // The text travels as a C string, the same bytes body("WDB1234") builds: its UTF-8 bytes
        // followed by a zero.
        assertArrayEquals(body("WDB1234"), bodyOf(reply));

        // Back on a message is kept until the engine asks with flag 0x0e, then sent as 0xFFFC
        show(frame(4, 0, 0, 0, 0, "Notice", body("Wait")), 4);
        processor.userInput(new DiagnosisProcessor.UserInput(0xFFFC, null));
        // Waiting on an empty task runs the work queued before it on the event executors, provided
        // they run tasks in order. Only after that does an empty controls queue show that Back was
        // held.
        context.getEventExecutors().submit(() -> { }).get(5, TimeUnit.SECONDS);
        assertNull(controls.poll());
        processor.processDummy(null, frame(4, 0, 0x0e, 0, 0, "Notice", body("Wait more")), null);
        assertEquals("UNLOCK_WITH_SELECTED_KEY:" + 0xFFFC, controls.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void declinedReportPromptStillEndsTheRun() throws Exception {
        // A code page with the erase button, so that the end asks for the report's details.
        show(frame(9, 1, 0, 0x02, 1, "Codes",
                body("P0300", "Misfire", "Current", "", "", "Clear", "", "", "", (short) 0, new byte[]{5})), 9);
        assertEquals(14, endAnsweringTheReportPrompt(2).getCode());
        assertFalse(context.isRuning());
    }

    @Test
    public void dataStreamPageIsShownAnsweredAndExported() throws Exception {
        // Native stream support is switched on in the profile before any live data frame; each
        // data stream test does this first.
        context.getApplicationSettings().getModelProfile().setSupportNativeStream(true);
        // The two-byte binary item {0, 2} is written as a length word 2 and the bytes 0, 2, and it
        // comes out as pgId 2.
        byte[] row = body(new byte[]{0, 2}, "Engine speed", "750", "rpm", "", "", "", "");
        // a first page without rows does not keep the next ones empty
        show(frame(10, 0, 2, 0, 0, "Live data", body()), 10);
        // Drops the release sent after the first page, so the poll below reads the second page's
        // release.
        controls.poll(5, TimeUnit.SECONDS);
        JSONObject page = show(frame(10, 0, 2, 0, 1, "Live data", row), 10);
        JSONObject item = page.getJSONArray("items").getJSONObject(0);
        assertEquals("Engine speed", item.getString("name"));
        assertEquals("750", item.getString("value"));
        assertEquals("rpm", item.getString("unit"));
        assertEquals(2, item.getLongValue("pgId"));
        // no input: the engine is released with "next" at the page's item and focus index
        assertEquals("UNLOCK_WITH_SELECTED_KEY:" + 0xFFF9 + ",0,0", controls.poll(5, TimeUnit.SECONDS));
        // a later page without rows shows none of the rows before
        assertEquals(0, show(frame(10, 0, 2, 0, 0, "Live data", body()), 10).getJSONArray("items").size());

        // Rows shown between start and stop go to a CSV file whose text begins with the given name
        // and holds each row as "name,unit,value#".
        assertTrue(processor.startDataStreamExport("Idle check"));
        show(frame(10, 0, 2, 0, 1, "Live data", row), 10);
        String path = processor.stopDataStreamExport();
        assertNotNull(path);
        String csv = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        assertTrue(csv, csv.startsWith("Idle check") && csv.contains("\nEngine speed,rpm,750#"));
    }

    @Test
    public void dataStreamRowsOutsideTheWindowKeepTheirRange() throws Exception {
        context.getApplicationSettings().getModelProfile().setSupportNativeStream(true);
        show(liveData("10"), 10);
        window("1", "9");
        // Row 9 is inside the reported window 1..9 when 50 arrives.
        show(liveData("50"), 10);
        // the last row leaves the window and comes back: its range still holds 50
        window("0", "8");
        // 40 arrives while row 9 is outside rows 0..8. Once the row is back, 45 arrives and
        // realMax still shows 50, the highest value seen.
        show(liveData("40"), 10);
        window("1", "9");
        JSONObject last = show(liveData("45"), 10).getJSONArray("items").getJSONObject(9);
        assertEquals("45", last.getString("value"));
        assertEquals("50", last.getString("realMax"));
    }

    @Test
    public void aSavedReferenceStaysOnTheRows() throws Exception {
        context.getApplicationSettings().getModelProfile().setSupportNativeStream(true);
        show(liveData("10"), 10);
        show(liveData("10"), 10);
        // the page's save button: the observed range becomes the row's reference
        processor.userInput(new DiagnosisProcessor.UserInput(-3, null));
        context.getEventExecutors().submit(() -> { }).get(5, TimeUnit.SECONDS);
        // Two more frames show that the reference is kept from frame to frame, not cleared after
        // the first one.
        for (int frame = 0; frame < 2; frame++) {
            JSONObject row = show(liveData("10"), 10).getJSONArray("items").getJSONObject(0);
            assertEquals("[1, 1]", row.getString("custom"));
        }
    }

    /** The page's rows from..to, as the page reports its scrolled window. */
    private void window(String from, String to) throws Exception {
        // Key -2 carries the first and last visible row as strings; the wait that follows lets the
        // processor apply the window before the next frame.
        processor.userInput(new DiagnosisProcessor.UserInput(-2, new String[]{from, to}));
        context.getEventExecutors().submit(() -> { }).get(5, TimeUnit.SECONDS);
    }

    /** A live data page of ten rows; the last one has the value. */
    private static SharedMessage liveData(String lastValue) {
        ByteArrayOutputStream rows = new ByteArrayOutputStream();
        for (int i = 0; i < 10; i++) {
            // Each row is a two-byte binary id {0, i}, a name, a value, the unit "V" and an empty
            // string; rows 0 to 8 always read "1".
            byte[] row = body(new byte[]{0, (byte) i}, "Row " + i, i < 9 ? "1" : lastValue, "V", "");
            rows.write(row, 0, row.length);
        }
        // Three empty C strings follow the ten rows and close the body.
        byte[] end = body("", "", "");
        rows.write(end, 0, end.length);
        // Flag 2 and an item count of 10, one for each row.
        return frame(10, 0, 2, 0, 10, "Live data", rows.toByteArray());
    }

    private JSONObject show(SharedMessage frame, int code) throws InterruptedException {
        processor.processDummy(null, frame, null);
        DiagnosticMessage page = pages.poll(5, TimeUnit.SECONDS);
        // The message names the screen type, so a failure shows which frame produced no page.
        assertNotNull("no page for screen type " + frame.getHeader().getFixedHeader().getType(), page);
        assertEquals(code, page.getCode());
        return JSON.parseObject(page.getBody());
    }

    /** Ends the run; the end asks for the report's details and the key answers it. The page after. */
    private DiagnosticMessage endAnsweringTheReportPrompt(int key) throws InterruptedException {
        // The end frame (type 14) goes on its own thread because it waits for the answer to the
        // report prompt. The test first takes the prompt page, code 106.
        Thread ending = new Thread(() -> processor.processDummy(null, frame(14, 0, 0, 0, 0, "", body()), null));
        ending.start();
        assertEquals(106, pages.poll(5, TimeUnit.SECONDS).getCode());
        // Checks every 10 ms, up to 500 times (5 s), until the thread is in WAITING, so the answer
        // isn't given before the processor waits for it.
        for (int i = 0; i < 500 && ending.getState() != Thread.State.WAITING; i++) {
            Thread.sleep(10);
        }
        processor.userInput(new DiagnosisProcessor.UserInput(14, key, null));
        DiagnosticMessage page = pages.poll(5, TimeUnit.SECONDS);
        // Bounded join: a thread still waiting after 5 s leaves the test with whatever page was
        // polled, possibly null.
        ending.join(5000);
        return page;
    }

    private SharedMessage reply() throws InterruptedException {
        SharedMessage reply = replies.poll(5, TimeUnit.SECONDS);
        assertNotNull("no reply reached the engine", reply);
        return reply;
    }

    private static byte[] bodyOf(SharedMessage message) {
        byte[] all = message.getBody();
        // The body is everything from getBodyIndex to the end of the array.
        byte[] body = new byte[all.length - message.getBodyIndex()];
        System.arraycopy(all, message.getBodyIndex(), body, 0, body.length);
        return body;
    }

    /**
     * A frame in SharedMessage's layout, parsed as the runner parses it.
     */
    private static SharedMessage frame(int type, int state, int flag, int button, int itemCount, String title, byte[] body) {
        // The layout is type, state, a zero byte, flag, button and four zero bytes, then
        // big-endian words: item count, 0, 0xFFFF, 0 and the title length. After those come the
        // title bytes, a zero word and the body.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] titleBytes = title.getBytes(StandardCharsets.UTF_8);
        out.write(type);
        out.write(state);
        out.write(0);
        out.write(flag);
        out.write(button);
        out.write(new byte[]{0, 0, 0, 0}, 0, 4);
        writeShort(out, itemCount);
        writeShort(out, 0);
        writeShort(out, 0xFFFF);
        writeShort(out, 0);
        writeShort(out, titleBytes.length);
        out.write(titleBytes, 0, titleBytes.length);
        writeShort(out, 0);
        out.write(body, 0, body.length);
        byte[] bytes = out.toByteArray();
        return SharedMessage.parse(bytes, 0, bytes.length, "");
    }

    /**
     * Body items: a String is a C string, a Short a word, a byte[] of one byte a char, a longer
     * byte[] a binary item.
     */
    private static byte[] body(Object... items) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object item : items) {
            // For example, body("Ab", (short) 1, new byte[]{5}) gives 0x41 0x62 0x00, 0x00 0x01,
            // 0x05: six bytes.
            if (item instanceof String) {
                byte[] bytes = ((String) item).getBytes(StandardCharsets.UTF_8);
                out.write(bytes, 0, bytes.length);
                out.write(0);
            } else if (item instanceof Short) {
                writeShort(out, (Short) item);
            } else if (((byte[]) item).length == 1) {
                out.write(((byte[]) item)[0]);
            } else {
                byte[] bytes = (byte[]) item;
                writeShort(out, bytes.length);
                out.write(bytes, 0, bytes.length);
            }
        }
        return out.toByteArray();
    }

    private static void writeShort(ByteArrayOutputStream out, int value) {
        // High byte first: 0x1234 is written as 0x12 then 0x34, since write keeps only the low 8
        // bits of its argument.
        out.write(value >> 8);
        out.write(value);
    }

    /**
     * The engine side of the reply path: what the processors post and the commands they send.
     */
    private class EngineClient extends DAVMDummyServiceClient {
        EngineClient(Context context) {
            // Context only, with null for the other two arguments.
            super(context, null, null);
        }

        @Override
        public boolean post(byte[] content) {
            replies.add(SharedMessage.parse(content, 0, content.length, ""));
            // Returns true, so the processor treats every post, and every command below, as
            // accepted.
            return true;
        }

        @Override
        public boolean control(String command, String actionParam) {
            controls.add(command + ":" + actionParam);
            return true;
        }
    }
}
