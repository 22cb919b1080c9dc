/*
 * Tests the in-process DAVM chain end to end: a DAVMDummyService, a DAVMDummyServiceClient bound
 * to the service's implementation, and a Listener that queues every result notification for the
 * test thread to read. Each test connects in connect() and tears down in destroy(). The first test
 * runs a self-test package through client.run and checks the exact notification sequence. The
 * second reads the client's private clientInfo and puts a ScriptVM into the service's private vms
 * map under that client's id, so the client's post, control and stop reach it. Messages the VM
 * enqueues travel through its pipeline to the listener.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dummy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.draronex.diagnostic.davm.NativeMessage;
import com.draronex.diagnostic.davm.handle.DummyRemoteNotifyHandler;
import com.draronex.diagnostic.davm.v1.dummy.DAVMDummyService;
import com.draronex.diagnostic.davm.v1.dummy.DummyMessageHandlerPipeline;
import com.draronex.diagnostic.davm.v1.dummy.DummyVM;
import com.draronex.diagnostic.fwcom.ClientResourceQueue;
import com.draronex.diagnostic.fwcom.ServiceInvokeNotification;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.EventExecutorGroup;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The in-process DAVM chain as ApplicationContext builds it: DAVMDummyService, its client, a VM's
 * queue, read channel and pipeline, the client's listener.
 */
@RunWith(RobolectricTestRunner.class)
public class DAVMDummyServiceClientTest {

    /**
     * Robolectric's application context, shared by the service, the client and every ScriptVM.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test instance per test method, so each test starts with an empty queue and
     * both flags false.
     */
    private final Listener listener = new Listener();
    private DAVMDummyService service;
    private DAVMDummyServiceClient client;

    @Before
    public void connect() {
        service = new DAVMDummyService(context);
        // The service must exist first because the client is wired directly to its service
        // implementation.
        client = new DAVMDummyServiceClient(context, listener, service.getServiceImpl());
        client.connect();
        // connect() must report through the listener before it returns, or this check fails.
        assertTrue(listener.connected);
    }

    @After
    public void destroy() {
        // The client is disconnected before the service it is bound to is destroyed.
        client.disconnect();
        service.destroy();
    }

    @Test
    public void selfTestPackageRunsInItsVmAndEachResultArrivesInOrder() throws Exception {
        DiagnosticPackageInfo selfTest = new DiagnosticPackageInfo();
        selfTest.setApplicationId("LXH_SELFTEST");
        selfTest.setSchema("SchemaV1");
        // Two keywords give two items, so the loop below expects two rounds and then an end.
        selfTest.setKeywords(new String[]{"3", "7"});

        assertTrue(client.run(selfTest));
        assertSame(selfTest, client.getRunningPackage());

        // per item: the results so far (121/6), then the item's own result (121/5); then the end
        for (int step = 0; step < 2; step++) {
            DummyDAVMNotification results = listener.next();
            assertEquals(121, results.getMessageType());
            assertEquals(6, results.getMessageCode());
            // The content is a UTF-8 JSON array that grows by one entry per item: step 0 holds
            // only item 3, step 1 holds items 3 and 7, so index step is always the newest entry.
            JSONArray soFar = JSON.parseArray(new String((byte[]) results.getMessageContent(), StandardCharsets.UTF_8));
            assertEquals(step + 1, soFar.size());
            assertEquals(step == 0 ? 3 : 7, soFar.getJSONObject(step).getIntValue("item"));

            DummyDAVMNotification item = listener.next();
            assertEquals(5, item.getMessageCode());
            // the plugin reads data[0] (the step) and data[1] (1 = passed)
            byte[] data = (byte[]) item.getMessageContent();
            assertEquals(2, data.length);
            assertEquals(step, data[0]);
            // The per-item byte result must agree with the "result" flag of the same item in the
            // JSON list.
            assertEquals(soFar.getJSONObject(step).getBooleanValue("result"), data[1] == (byte) 1);
        }
        // After both items the run ends with code 3, and the poll below proves nothing follows
        // within 300 ms.
        assertEquals(3, listener.next().getMessageCode());
        assertNull(listener.notifications.poll(300, TimeUnit.MILLISECONDS));

        // Stopping a finished run still succeeds once; afterwards there is no running VM, so a
        // reply and a second stop both fail.
        assertTrue(client.stop(false));
        assertFalse(client.post(new byte[]{1}));
        assertFalse(client.stop(false));
    }

    @Test
    public void framesArriveInOrderRepliesReachTheVmAndStopEndsTheRun() throws Exception {
        DiagnosticPackageInfo pkg = new DiagnosticPackageInfo();
        pkg.setApplicationId("SCRIPT");
        pkg.setSchema("SchemaV1");
        // The client's id is the key the service uses to find the VM for this client's calls.
        DummyClientInfo info = (DummyClientInfo) field(client, DAVMDummyServiceClient.class, "clientInfo");
        ScriptVM vm = new ScriptVM(context, info.getId(), pkg);
        vm.setRemoteClient(info);
        @SuppressWarnings("unchecked")
        Map<Long, DummyVM<NativeMessage>> vms =
                (Map<Long, DummyVM<NativeMessage>>) field(service, DAVMDummyService.class, "vms");
        // Putting ScriptVM under this id makes the client's later post, control and stop calls
        // reach it.
        vms.put(info.getId(), vm);
        assertTrue(vm.start());

        for (int i = 0; i < 50; i++) {
            // The body has three bytes but size is 1, so for i = 5 the frame sent is {5, 9, 9} and
            // the listener gets {5}.
            vm.send(0x78, 0, new byte[]{(byte) i, 9, 9}, 1);
        }
        // The 50 frames must come back in send order; ScriptVM runs on a one-thread executor
        // group.
        for (int i = 0; i < 50; i++) {
            DummyDAVMNotification frame = listener.next();
            assertEquals(120, frame.getMessageType());
            // the body is cut to the message size
            assertArrayEquals(new byte[]{(byte) i}, (byte[]) frame.getMessageContent());
        }

        // a reply reaches the running VM as a 0x78 message with the content as body
        assertTrue(client.post(new byte[]{4, 5, 6}));
        // handleMessage echoes the posted bytes as a type 0x78 (120) frame with code 1.
        DummyDAVMNotification echo = listener.next();
        assertEquals(120, echo.getMessageType());
        assertEquals(1, echo.getMessageCode());
        assertArrayEquals(new byte[]{4, 5, 6}, (byte[]) echo.getMessageContent());
        // ScriptVM joins command and parameter with one space, which is what the next line checks.
        assertTrue(client.control("UNLOCK_WITH_SELECTED_KEY", "65530"));
        assertEquals("UNLOCK_WITH_SELECTED_KEY 65530", vm.lastControl);

        // forced: the application is told to end and what it still sends arrives
        assertTrue(client.stop(true));
        // A forced stop calls stopDiagnosticApplication(true), which sends type 0x79 (121), code
        // 3, body "forced".
        DummyDAVMNotification end = listener.next();
        assertEquals(121, end.getMessageType());
        assertEquals(3, end.getMessageCode());
        assertEquals("forced", new String((byte[]) end.getMessageContent(), StandardCharsets.UTF_8));

        // not forced: the VM stops and takes no more replies
        assertTrue(client.stop(false));
        assertFalse(vm.isRunning());
        assertFalse(client.post(new byte[]{1}));
        // Once the VM has stopped, even a forced stop is refused.
        assertFalse(client.stop(true));

        // frames of a disconnected client are dropped
        client.disconnect();
        assertTrue(listener.disconnected);
        DummyDAVMNotification late = DummyDAVMNotification.newInstance();
        // A notification pushed straight into the disconnected client is polled for in 200 ms
        // windows until the queue stays empty; it must never appear.
        info.getClient().serviceNotify(late, "DummyDAVMNotification");
        DummyDAVMNotification n;
        while ((n = listener.notifications.poll(200, TimeUnit.MILLISECONDS)) != null) {
            assertNotSame(late, n);
        }
    }

    /**
     * getDeclaredField only finds fields declared on type itself, so callers pass the class that
     * declares the field, not a subclass.
     */
    private static Object field(Object target, Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /**
     * A VM that sends what the test gives it, echoes each reply as a frame of code 1 and sends an
     * end (121/3) when its application is told to stop.
     */
    private static class ScriptVM extends DummyVM<NativeMessage> {
        /**
         * Outgoing queue keyed by the client id; its reader is handed to DummyVM in the
         * constructor, so whatever send enqueues is read and passed through the pipeline.
         */
        private final ClientResourceQueue<NativeMessage> out;
        /**
         * Volatile so the test thread sees the value control() wrote.
         */
        volatile String lastControl;

        ScriptVM(Context context, long clientId, DiagnosticPackageInfo pkg) {
            // A single-thread group keeps the VM's work in one order.
            this(context, clientId, pkg, new DefaultEventExecutorGroup(1));
        }

        private ScriptVM(Context context, long clientId, DiagnosticPackageInfo pkg, EventExecutorGroup executors) {
            super(context, pkg, executors, new String[0]);
            setClientId(clientId);
            out = new ClientResourceQueue<NativeMessage>(clientId);
            // Must run after out exists; DummyVM reads this VM's messages from the queue's reader.
            setReader(out.getReader());
        }

        void send(int type, int code, byte[] body, int size) {
            NativeMessage m = NativeMessage.newInstance();
            m.setType((byte) type);
            m.setCode((byte) code);
            m.setBody(body);
            // The size may be smaller than the body; receivers use only the first size bytes.
            m.setSize((short) size);
            out.enqueue(m);
        }

        @Override
        public void buildPipeline(DummyMessageHandlerPipeline<NativeMessage> pipeline) {
            // The only handler, so frames reach the remote client without other processing.
            pipeline.addHandler(new DummyRemoteNotifyHandler());
        }

        @Override
        public void handleMessage(NativeMessage message) {
            if (message.getType() == 0x78) {
                // Arrays.copyOf trims the body to its size: posting {4, 5, 6} arrives with size 3
                // and is sent back as {4, 5, 6} with code 1.
                send(0x78, 1, Arrays.copyOf(message.getBody(), message.getSize()), message.getSize());
            }
        }

        @Override
        public boolean control(String command, String actionParam) {
            lastControl = command + " " + actionParam;
            return true;
        }

        @Override
        protected void stopDiagnosticApplication(boolean isForced) {
            byte[] text = (isForced ? "forced" : "normal").getBytes(StandardCharsets.UTF_8);
            send(0x79, 3, text, text.length);
            // The executor group is shut down only when the VM has already stopped running; a
            // forced stop while running keeps it alive for later frames.
            if (!isRunning()) {
                getExecutors().shutdownGracefully();
            }
        }
    }

    private static class Listener implements IDummyServiceClientNotify {
        /**
         * Unbounded; callbacks add from the client's thread and the test thread polls.
         */
        final BlockingQueue<DummyDAVMNotification> notifications = new LinkedBlockingQueue<DummyDAVMNotification>();
        volatile boolean connected;
        volatile boolean disconnected;

        DummyDAVMNotification next() throws InterruptedException {
            // Waits up to 5 s; an empty poll fails the test with the message below.
            DummyDAVMNotification n = notifications.poll(5, TimeUnit.SECONDS);
            assertNotNull("no message from the VM", n);
            return n;
        }

        @Override
        public void onDummyServiceConnected(DummyClientBaseImpl serviceClient) {
            connected = true;
        }

        @Override
        public void onDummyServiceDisconnected(DummyClientBaseImpl serviceClient) {
            disconnected = true;
        }

        @Override
        public void onDummyServiceResult(DummyClientBaseImpl serviceClient, ServiceInvokeNotification response) {
            // Every result is cast to DummyDAVMNotification, so any other notification type throws
            // ClassCastException here.
            notifications.add((DummyDAVMNotification) response);
        }
    }
}
