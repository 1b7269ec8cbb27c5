/*
 * Drives the Rendezvous transport end to end on a local bus. Configuration from tests.xml is
 * loaded once, and each test gets a freshly loaded and started transport. Teardown unpublishes
 * every endpoint, destroys every transport the test started and resets the test thread's
 * processing type. Server-side requests land in the recorder handler, which runs on a transport
 * thread and hands a Received to a queue that the test thread polls for at most WAIT ms. Client
 * sends first put client mode and a ServiceClientContext into the calling thread's ICurrent locals
 * and then open a connection, while listen taps a subject through a separate Rendezvous listener
 * to see the raw messages on the wire.
 */
package com.ixretia.transport.tibcorv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.idoox.util.UUID;
import com.ixretia.transport.tibcorv.config.CachedTibcoRVConfig;
import com.ixretia.transport.tibcorv.config.ConfigException;
import com.ixretia.wasp.async.AsyncRuntimeManager;
import com.ixretia.wasp.webservice.CurrentImpl;
import com.ixretia.wasp.webservice.ServiceEndpointImpl;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvQueue;
import com.tibco.tibrv.TibrvRvdTransport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.idoox.config.Configurable;
import org.idoox.config.Configurator;
import org.idoox.transport.InputMessage;
import org.idoox.transport.OutputMessage;
import org.idoox.transport.TransportMethod;
import org.idoox.transport.TransportStartException;
import org.idoox.transport.URI;
import org.idoox.transport.client.ClientConnection;
import org.idoox.transport.client.Endpoint;
import org.idoox.transport.server.ConnectionHandler;
import org.idoox.transport.server.ServerConnection;
import org.idoox.wasp.Context;
import org.idoox.wasp.interceptor.StopProcessingException;
import org.ixretia.transport.tibcorv.ExplicitCMConfirmation;
import org.ixretia.transport.tibcorv.FTMember;
import org.ixretia.transport.tibcorv.config.TibcoRVConfig;
import org.ixretia.transport.tibcorv.config.TibcoRVConfigHelper;
import org.ixretia.wasp.addressing.AddressingHeaders;
import org.ixretia.wasp.addressing.EndpointReference;
import org.ixretia.wasp.webservice.Current;
import org.ixretia.wasp.webservice.ICurrent;
import org.ixretia.wasp.webservice.Registry;
import org.ixretia.wasp.webservice.ServiceClient;
import org.ixretia.wasp.webservice.ServiceClientContext;
import org.ixretia.wasp.webservice.ServiceEndpoint;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The TIBCO Rendezvous transport as the server drives it: load, start, published endpoints,
 * clients sending through it, and the Rendezvous features it configures.
 */
public class TibcoTest {

    /** A request as the service's handler got it. */
    static class Received {
        /**
         * Filled on the handler thread: the connection, the body read as UTF-8 (or the IOException
         * message when reading failed), the call context data as seen during the request, and the
         * thread's name.
         */
        ServerConnection connection;
        String body;
        Map callContext;
        String thread;
    }

    /**
     * Upper bound in milliseconds for each wait on a queue, reply or state change.
     */
    private static final long WAIT = 5000;
    /**
     * Every transport started in a test, including extra ones from newTransport, so that teardown
     * destroys them all.
     */
    private final List transports = new ArrayList();
    private Tibco tibco;
    /**
     * Written by handler threads and read by the test thread; the blocking queue lets next wait
     * for a request.
     */
    private final BlockingQueue received = new LinkedBlockingQueue();
    /**
     * Runs on the transport's thread, so the call context and thread name are those the transport
     * set up for the request. A read failure is kept as the body, so a test can check the message
     * instead of losing the request.
     */
    private final ConnectionHandler recorder = connection -> {
        Received r = new Received();
        r.connection = connection;
        r.callContext = Current.getCallContext().getContextData();
        r.thread = Thread.currentThread().getName();
        try {
            r.body = read(connection.getInputMessage());
        } catch (IOException e) {
            r.body = e.getMessage();
        }
        received.add(r);
    };

    @BeforeClass
    public static void loadConfiguration() throws Exception {
        String url = TibcoTest.class.getResource("/tibcorv/tests.xml").toString();
        try (InputStream in = TibcoTest.class.getResourceAsStream("/tibcorv/tests.xml")) {
            Configurator.getConfigurator().update(in, url);
        }
    }

    @Before
    public void startTransport() throws Exception {
        tibco = newTransport();
    }

    private Tibco newTransport() throws Exception {
        Tibco t = new Tibco();
        // Settings come from the transport configurable named "test"; a second call starts another
        // independent transport on the same configuration.
        t.load(Configurator.getConfigurable("transport", "test"));
        t.start(null);
        transports.add(t);
        return t;
    }

    @After
    public void stopTransports() throws Exception {
        // Unpublishing before destroying the transports leaves the registry empty for the next
        // test. processingType is reset because send and sendFrom change it on the test thread,
        // whose locals outlast the test.
        for (ServiceEndpoint e : Registry.getServiceEndpoints()) {
            Registry.unpublish(e);
        }
        for (Object t : transports) {
            ((Tibco) t).destroy();
        }
        currentLocals().processingType = 0;
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[64];
        // read(byte[]) returns -1 at the end of the stream, which ends the loop. The bytes are
        // decoded as UTF-8 only once all of them are in, so a character split across reads stays
        // whole.
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static CurrentImpl.ThreadLocals currentLocals() {
        // Thread-local state of the ICurrent implementation for the calling thread; send and
        // sendFrom fill it in before opening connections.
        return ((CurrentImpl) Context.getInstance(ICurrent.class)).getThreadLocals();
    }

    private static ServiceEndpointImpl publish(String name, String path, int type, ConnectionHandler handler) throws Exception {
        // Endpoint settings come from the endpoint configurable of the given name. Once the
        // endpoint is published, the transport can resolve its path to that endpoint's subject, as
        // the first test shows.
        ServiceEndpointImpl endpoint = new ServiceEndpointImpl(path, Configurator.getConfigurable("endpoint", name), type, handler);
        Registry.publish(endpoint);
        return endpoint;
    }

    /** Sends from a client, as the server's client runtime does. */
    private ClientConnection send(Tibco t, String client, String address, String body, AddressingHeaders addr) throws Exception {
        CurrentImpl.ThreadLocals locals = currentLocals();
        // Client mode and the client's context are set on this thread before newConnection, so the
        // connection is opened as this client with its configuration.
        locals.processingType = Current.CLIENT;
        locals.serviceClientContext = new ServiceClientContext(new ServiceClient(address, Configurator.getConfigurable("client", client)));
        Map properties = new HashMap();
        // Addressing headers go in under addressing.output only when a test supplies them.
        if (addr != null) {
            properties.put("addressing.output", addr);
        }
        ClientConnection connection = t.newConnection(new Endpoint(address), TransportMethod.POST, properties);
        OutputMessage out = connection.getOutputMessage();
        // The header travels with the message; the chunk test finds it as x-test in the first
        // chunk.
        out.setStringHeader("X-Test", "yes");
        out.write(body.getBytes("UTF-8"));
        // close ends the message. With the plain client's settings, the ten-byte body goes out as
        // chunks of 4, 4 and 2 bytes.
        out.close();
        return connection;
    }

    private Received next() throws InterruptedException {
        // poll returns null after WAIT ms with nothing queued, which the assertion turns into a
        // failure.
        Received r = (Received) received.poll(WAIT, TimeUnit.MILLISECONDS);
        assertNotNull("no request came", r);
        return r;
    }

    /** The bodies of the next n requests, sorted. */
    private List nextBodies(int n) throws InterruptedException {
        List bodies = new ArrayList();
        for (int i = 0; i < n; i++) {
            bodies.add(next().body);
        }
        // Handler threads may finish in any order, so bodies are sorted in natural String order
        // before comparison. With more than ten requests, "job10" would sort before "job2".
        bodies.sort(null);
        return bodies;
    }

    /** Collects what is published on a subject of the bus, as another process would. */
    private static BlockingQueue listen(String network, String subject) throws Exception {
        final BlockingQueue messages = new LinkedBlockingQueue();
        // A dispatcher thread drains the queue and runs the callback, which adds each message. The
        // listener joins the given network through the daemon on service 7600.
        TibrvQueue queue = new TibrvQueue();
        new com.tibco.tibrv.TibrvDispatcher(queue);
        new TibrvListener(queue, (l, m) -> messages.add(m), new TibrvRvdTransport("7600", network, null), subject, null);
        return messages;
    }

    // 1 ----------------------------------------------------------------------------------

    @Test
    public void loadsStartsAndNamesItsPaths() throws Exception {
        assertEquals(3, tibco.getType());
        assertTrue(tibco.getMethods().contains(TransportMethod.POST));
        assertEquals("tibrv:", tibco.getAbsolutePath("/")[0].toExternalForm());
        publish("plain", "/plain", 0, recorder);
        // Once /plain is published, its absolute address is the scheme plus the subject T.PLAIN
        // from its configuration. A local path is the path of a tibrv URI, and other schemes give
        // null.
        assertEquals("tibrv:/T.PLAIN", tibco.getAbsolutePath("/plain")[0].toExternalForm());
        assertEquals("/services/x", tibco.getLocalPath(new URI("tibrv:/services/x")));
        assertNull(tibco.getLocalPath(new URI("http://host/services/x")));
        // A path with no published endpoint has no subject, and the error names the path.
        try {
            tibco.getAbsolutePath("/unknown");
            fail("path without configuration");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("/unknown"));
        }
        // A second start is refused; after stop the transport starts again and still resolves the
        // published endpoint.
        try {
            tibco.start(null);
            fail("started twice");
        } catch (TransportStartException e) {
            // expected
        }
        tibco.stop();
        tibco.start(null);
        assertEquals("tibrv:/T.PLAIN", tibco.getAbsolutePath("/plain")[0].toExternalForm());
    }

    // 2 ----------------------------------------------------------------------------------

    @Test
    public void configurationResolvesBusReferencesSectionsAndImports() throws Exception {
        TibcoRVConfig dq = (TibcoRVConfig) Configurator.getConfigurable("endpoint", "dq").narrow(TibcoRVConfig.class);
        // The transport's settings are cached first as the parent, then the dq endpoint's settings
        // on top of them. The bus is found by its reference name, and the endpoint's subject,
        // reply timeout and CM and DQ sections are read through the endpoint level.
        CachedTibcoRVConfig parent = new CachedTibcoRVConfig(
            (TibcoRVConfig) Configurator.getConfigurable("transport", "test").narrow(TibcoRVConfig.class), null, 3, new HashSet());
        CachedTibcoRVConfig config = new CachedTibcoRVConfig(dq, parent, CachedTibcoRVConfig.ENDPOINT, new HashSet());
        assertEquals("bus", config.getBusConfig().getName());
        assertEquals(Integer.valueOf(7600), config.getBusConfig().getPort());
        assertEquals("T.DQ", config.getEndpointConfig().getSubject());
        assertEquals(Integer.valueOf(2), config.getEndpointConfig().getReplyTimeout());
        assertEquals("workers", config.getEndpointConfig().getCm().getCorrespondentName());
        assertEquals(Integer.valueOf(2), config.getEndpointConfig().getDq().getWorkerWeight());
        TibcoRVConfig ft = (TibcoRVConfig) Configurator.getConfigurable("endpoint", "ftA").narrow(TibcoRVConfig.class);
        // The ftA endpoint resolves with a null set as the last argument and still yields its
        // fault-tolerance group name.
        assertEquals("G", new CachedTibcoRVConfig(ft, parent, 2, null).getEndpointConfig().getFt().getGroupName());

        String url = getClass().getResource("/tibcorv/imported.xml").toString();
        // Here the endpoint comes from another document by URL. Its subject, reply timeout and
        // bus, including the bus's CM correspondent, all come from the imported configuration.
        Configurable imported = TibcoRVConfigHelper.importEndpointConfigFrom(url, null);
        config = new CachedTibcoRVConfig((TibcoRVConfig) imported.narrow(TibcoRVConfig.class), null, 2, new HashSet());
        assertEquals("IMPORTED.SUBJECT", config.getEndpointConfig().getSubject());
        assertEquals(Integer.valueOf(7), config.getEndpointConfig().getReplyTimeout());
        assertEquals("importedBus", config.getBusConfig().getName());
        assertEquals("importer", config.getBusConfig().getCm().getCorrespondentName());
    }

    @Test
    public void missingBusReferenceAndImportCycleAreRefused() throws Exception {
        TibcoRVConfig nobus = (TibcoRVConfig) Configurator.getConfigurable("client", "nobus").narrow(TibcoRVConfig.class);
        try {
            // The nobus client refers to a bus named missing, so building its cached config fails
            // with that name in quotes.
            new CachedTibcoRVConfig(nobus, null, CachedTibcoRVConfig.CLIENT, new HashSet());
            fail("missing bus accepted");
        } catch (ConfigException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("\"missing\""));
        }
        String url = getClass().getResource("/tibcorv/cycle-a.xml").toString();
        // The imports starting at cycle-a.xml come back round. The import itself is accepted, but
        // resolving it fails with a message starting with Cyclic.
        Configurable cyclic = TibcoRVConfigHelper.importEndpointConfigFrom(url, null);
        try {
            new CachedTibcoRVConfig((TibcoRVConfig) cyclic.narrow(TibcoRVConfig.class), null, 2, new HashSet());
            fail("import cycle accepted");
        } catch (ConfigException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Cyclic"));
        }
    }

    // 3 ----------------------------------------------------------------------------------

    @Test
    public void incomingMessageReachesTheServerWithItsHeadersAndAddressing() throws Exception {
        publish("plain", "/plain", 0, recorder);
        // A bare Rendezvous message sent straight to the daemon, as a publisher outside the
        // transport would send it, carrying the body, Content-Type and addressing values as plain
        // fields.
        TibrvMsg msg = new TibrvMsg();
        msg.setSendSubject("T.PLAIN");
        msg.setReplySubject("REPLY.HERE");
        msg.add("body", "request body".getBytes("UTF-8"));
        msg.add("message-id", "m-1");
        msg.add("relates-to", "m-0");
        msg.add("Content-Type", "text/xml");
        new TibrvRvdTransport("7600", "test", null).send(msg);

        Received r = next();
        assertTrue(r.connection instanceof TibcoConnection);
        // The handler runs on a thread of the transport's pool, not on the sender's thread.
        assertTrue(r.thread, r.thread.startsWith("TibcoPool"));
        assertEquals("request body", r.body);
        assertEquals("/plain", r.connection.getURI().getPath());
        assertEquals("text/xml", r.connection.getInputMessage().getContentType());
        // message-id is not offered as a header. It appears, together with relates-to and the
        // reply subject, in the addressing headers under addressing.input in the call context.
        assertNull(r.connection.getInputMessage().getStringHeader("message-id"));
        AddressingHeaders addr = (AddressingHeaders) r.callContext.get("addressing.input");
        assertEquals("m-1", addr.messageID);
        // Reply subject REPLY.HERE becomes tibrv:REPLY.HERE with no slash, while the destination
        // becomes tibrv:/T.PLAIN.
        assertEquals("tibrv:REPLY.HERE", addr.replyTo.getAddress());
        assertEquals("m-0", addr.getRelatedMessageID(AddressingHeaders.Relationship.RESPONSE));
        assertEquals("tibrv:/T.PLAIN", addr.to.getAddress());
    }

    @Test
    public void wildcardEndpointServesAMatchingSubject() throws Exception {
        publish("wild", "/wild", 0, recorder);
        // T.WILD.X has no endpoint of its own. The wild endpoint's configured subject matches it,
        // so the request arrives with the /wild path.
        send(tibco, "whole", "tibrv:/T.WILD.X", "wild card", null);
        Received r = next();
        assertEquals("wild card", r.body);
        assertEquals("/wild", r.connection.getURI().getPath());
    }

    // 4 ----------------------------------------------------------------------------------

    @Test
    public void outputIsSentInChunksAndJoinedInOrder() throws Exception {
        // The raw listener is set up before sending so that no chunk is missed.
        BlockingQueue raw = listen("test", "T.PLAIN");
        publish("plain", "/plain", 0, recorder);
        send(tibco, "plain", "tibrv:/T.PLAIN", "0123456789", null);

        assertEquals("0123456789", next().body);
        // The three raw chunks share one message-id and are numbered 1 to 3. Only the third
        // carries chunk-last, and they hold 4, 4 and 2 bytes of the ten-byte body.
        List chunks = new ArrayList();
        for (int i = 0; i < 3; i++) {
            chunks.add(raw.poll(WAIT, TimeUnit.MILLISECONDS));
        }
        String id = (String) ((TibrvMsg) chunks.get(0)).get("message-id");
        for (int i = 0; i < 3; i++) {
            TibrvMsg chunk = (TibrvMsg) chunks.get(i);
            assertEquals(i + 1, chunk.getAsInt("chunk-number", 0));
            assertEquals(Boolean.valueOf(i == 2), chunk.get("chunk-last"));
            assertEquals(id, chunk.get("message-id"));
            assertEquals(i == 2 ? 2 : 4, ((byte[]) chunk.get("body")).length);
        }
        assertEquals("yes", ((TibrvMsg) chunks.get(0)).get("x-test"));
    }

    private static TibrvMsg chunk(int number, boolean last, String body) throws Exception {
        // Builds one chunk by hand. The message-id is "id-" plus the body, so chunks with the same
        // body belong to one message.
        TibrvMsg msg = new TibrvMsg();
        msg.add("body", body.getBytes("UTF-8"));
        msg.add("chunk-number", Integer.valueOf(number));
        msg.add("chunk-last", Boolean.valueOf(last));
        msg.add("message-id", "id-" + body);
        return msg;
    }

    @Test
    public void chunksAreReadInOrder() throws Exception {
        Map inProgress = new HashMap();
        // The stream is registered under its message id, as the transport would do. Chunk 3 is
        // added before chunk 2, yet reading gives the bodies in number order, and after the last
        // chunk the stream removes itself from the in-progress map.
        ChunkedInputStreamOverTibco in = new ChunkedInputStreamOverTibco(chunk(1, false, "a"), 1, inProgress, new HashMap());
        inProgress.put("id-a", in);
        in.addChunk(chunk(3, true, "a"));
        in.addChunk(chunk(2, false, "a"));
        assertEquals("aaa", read(in));
        assertFalse(inProgress.containsKey("id-a"));
    }

    @Test
    public void aMissingChunkEndsInTheTimeout() throws Exception {
        publish("plain", "/plain", 0, recorder);
        // Only chunk 1 of a message not marked last is sent. Reading on the handler thread waits
        // for chunk 2 and gives up after the 2 s timeout, and the recorder keeps the error text as
        // the body.
        TibrvMsg first = chunk(1, false, "cut");
        first.setSendSubject("T.PLAIN");
        long start = System.currentTimeMillis();
        new TibrvRvdTransport("7600", "test", null).send(first);
        Received r = next();
        assertTrue(r.body, r.body.contains("did not come within 2 s"));
        assertTrue(System.currentTimeMillis() - start >= 2000);
    }

    // 5 ----------------------------------------------------------------------------------

    @Test
    public void replyComesBackToTheClientsCallbackEndpoint() throws Exception {
        // Answers by reading the request's addressing from the call context and sending the
        // upper-cased body to its replyTo through the transport. The answer carries a new message
        // id and names the request's id as the related message.
        publish("plain", "/plain", 0, connection -> {
            try {
                String body = read(connection.getInputMessage());
                AddressingHeaders in = (AddressingHeaders) Current.getCallContext().getContextData().get("addressing.input");
                AddressingHeaders out = new AddressingHeaders(in.replyTo, UUID.uuidgen());
                out.setRelatedMessageID(in.messageID, null);
                Map properties = new HashMap();
                properties.put("addressing.output", out);
                OutputMessage reply = tibco.newConnection(new Endpoint(in.replyTo.getAddress()), TransportMethod.POST, properties).getOutputMessage();
                reply.write(body.toUpperCase().getBytes("UTF-8"));
                reply.close();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        ServiceClient client = new ServiceClient("tibrv:/T.PLAIN", Configurator.getConfigurable("client", "plain"));
        // The callback endpoint shares the client's configuration and is tied to the client
        // through async.client. Publishing it gives it an address the reply can reach.
        ServiceEndpointImpl callback = new ServiceEndpointImpl("/AsyncCallback_1", client.getConfigurable(), 1, null);
        callback.getContextData().put("async.client", client);
        Registry.publish(callback);

        AddressingHeaders request = new AddressingHeaders(new EndpointReference("tibrv:/T.PLAIN"), "req-1");
        request.replyTo = new EndpointReference(tibco.getAbsolutePath(callback.getPath())[0].toExternalForm());
        // The callback path resolves to an inbox subject on the bus.
        assertTrue(request.replyTo.getAddress(), request.replyTo.getAddress().startsWith("tibrv:/_INBOX."));
        send(tibco, "plain", "tibrv:/T.PLAIN", "ping", request);
        // Waits up to WAIT ms for the response related to req-1; "ping" comes back as "PING".
        InputMessage reply = AsyncRuntimeManager.waitForResponse("req-1", WAIT);
        assertNotNull("no reply", reply);
        assertEquals("PING", read(reply));

        // a plain-text answer carrying relates-to is routed to the waiting client by the interceptor
        currentLocals().serviceEndpointContext = callback;
        // A connection built with null arguments carries a 500 plain-text answer relating to
        // req-2. The callback's interceptors hand it to the waiter for req-2 and end processing
        // with StopProcessingException, so waiting with 0 finds it already there.
        TibcoConnection answer = new TibcoConnection(null, null, null, TransportMethod.POST);
        answer.setInputMessage(new SimpleMessage("failed", 500, "text/plain", "req-2"));
        try {
            callback.getInterceptors().intercept(answer);
            fail("processing not stopped");
        } catch (StopProcessingException e) {
            assertEquals(500, ((SimpleMessage) AsyncRuntimeManager.waitForResponse("req-2", 0)).getStatusCode());
        }
    }

    // 6 ----------------------------------------------------------------------------------

    /** The delivery status of a certified message, as the advisory gave it. */
    private static int status(ClientConnection connection) throws IOException {
        // The client's input message is the certified-delivery advisory, and reading its status
        // blocks until that advisory has come.
        return ((TibcoAdvisoryInputMessage) connection.getInputMessage()).getStatusCode();
    }

    @Test
    public void certifiedDeliveryGivesTheClientItsStatus() throws Exception {
        publish("cm", "/cm", 0, recorder);
        // The status is 202 when the certified message is delivered and 503 when no listener takes
        // T.NOBODY.
        ClientConnection delivered = send(tibco, "cm", "tibrv:/T.CM", "certified", null);
        assertEquals("certified", next().body);
        assertEquals(202, status(delivered));

        ClientConnection lost = send(tibco, "cm", "tibrv:/T.NOBODY", "lost", null);
        assertEquals(503, status(lost));
    }

    @Test
    public void unreadableAdvisoryLeavesTheTransportRunning() throws Exception {
        publish("cm", "/cm", 0, recorder);
        ClientConnection first = send(tibco, "cm", "tibrv:/T.CM", "first", null);
        next();
        assertEquals(202, status(first));

        // A forged DELIVERY.COMPLETE advisory for T.CM whose seqno is not a number. The short
        // sleep gives the transport time to receive it before the next send.
        TibrvMsg advisory = new TibrvMsg();
        advisory.setSendSubject("_RV.INFO.RVCM.DELIVERY.COMPLETE.T.CM");
        advisory.add("ADV_NAME", "DELIVERY.COMPLETE.T.CM");
        advisory.add("subject", "T.CM");
        advisory.add("seqno", "not a number");
        new TibrvRvdTransport("7600", "test", null).send(advisory);
        Thread.sleep(200);

        // Sent on another thread because status blocks until the advisory comes. A transport
        // stopped by the bad advisory then shows up as a timeout of get instead of hanging the
        // test.
        CompletableFuture second = CompletableFuture.supplyAsync(() -> {
            try {
                return Integer.valueOf(status(send(tibco, "cm", "tibrv:/T.CM", "second", null)));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertEquals("second", next().body);
        assertEquals(Integer.valueOf(202), second.get(WAIT, TimeUnit.MILLISECONDS));
    }

    @Test
    public void explicitConfirmationWaitsForTheService() throws Exception {
        ServiceEndpointImpl endpoint = new ServiceEndpointImpl("/cm", Configurator.getConfigurable("endpoint", "cm"), 0, recorder);
        // With this flag in the endpoint's context, the handler receives a confirmation object in
        // its call context, and delivery is not reported until it confirms.
        endpoint.getContextData().put(ExplicitCMConfirmation.EXPLICIT_CONFIRMATION_REQUIRED, Boolean.TRUE);
        Registry.publish(endpoint);
        ClientConnection connection = send(tibco, "cm", "tibrv:/T.CM", "confirm me", null);
        Received r = next();
        ExplicitCMConfirmation confirmation = (ExplicitCMConfirmation) r.callContext.get(ExplicitCMConfirmation.EXPLICIT_CONFIRMATION);

        CompletableFuture status = CompletableFuture.supplyAsync(() -> {
            try {
                return Integer.valueOf(status(connection));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        // The status must still be pending after 300 ms; once confirm returns true, the client
        // gets 202.
        try {
            status.get(300, TimeUnit.MILLISECONDS);
            fail("delivered before the service confirmed");
        } catch (TimeoutException e) {
            // still waiting for the confirmation
        }
        assertTrue(confirmation.confirm());
        assertEquals(Integer.valueOf(202), status.get(WAIT, TimeUnit.MILLISECONDS));
    }

    // 7 ----------------------------------------------------------------------------------

    @Test
    public void distributedQueueHandlesEachMessageOnce() throws Exception {
        // A second transport is started alongside the first. Each of the four jobs must still
        // reach the handler exactly once, and nothing more may arrive within 300 ms.
        newTransport();
        publish("dq", "/dq", 0, recorder);
        for (int i = 0; i < 4; i++) {
            send(tibco, "whole", "tibrv:/T.DQ", "job" + i, null);
        }
        assertEquals(List.of("job0", "job1", "job2", "job3"), nextBodies(4));
        assertNull(received.poll(300, TimeUnit.MILLISECONDS));
    }

    // 8 ----------------------------------------------------------------------------------

    private static boolean activeWithin(ServiceEndpointImpl endpoint, boolean active) throws InterruptedException {
        // Polls the endpoint's fault-tolerance member every 20 ms until it reports the wanted
        // state. Returns false if that does not happen within WAIT ms or the member never appears.
        long end = System.currentTimeMillis() + WAIT;
        while (System.currentTimeMillis() < end) {
            FTMember member = (FTMember) endpoint.getContextData().get(FTMember.FT_MEMBER);
            if (member != null && member.isActive() == active) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Sends from within the endpoint, as its service does when it answers. */
    private void sendFrom(ServiceEndpointImpl endpoint, String body) throws Exception {
        // Server mode and the endpoint's context on this thread make the connection send on behalf
        // of that endpoint.
        CurrentImpl.ThreadLocals locals = currentLocals();
        locals.processingType = Current.SERVER;
        locals.serviceEndpointContext = endpoint;
        OutputMessage out = tibco.newConnection(new Endpoint("tibrv:/T.FTOUT"), TransportMethod.POST, new HashMap()).getOutputMessage();
        out.write(body.getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void onlyTheActiveFaultTolerantMemberForwards() throws Exception {
        BlockingQueue out = listen("test", "T.FTOUT");
        ServiceEndpointImpl a = publish("ftA", "/ftA", 0, recorder);
        ServiceEndpointImpl b = publish("ftB", "/ftB", 0, recorder);
        // ftA and ftB share one fault-tolerance group; A is expected to be active and B to stand
        // by.
        assertTrue(activeWithin(a, true));
        assertTrue(activeWithin(b, false));

        // B sends first, yet only A's message reaches T.FTOUT and nothing else follows within 200
        // ms, so the inactive member's output is dropped.
        sendFrom(b, "from b");
        sendFrom(a, "from a");
        assertEquals("from a", new String((byte[]) ((TibrvMsg) out.poll(WAIT, TimeUnit.MILLISECONDS)).get("body"), "UTF-8"));
        assertNull(out.poll(200, TimeUnit.MILLISECONDS));

        // Unpublishing A leaves B alone in the group, so B turns active and its output now goes
        // out.
        Registry.unpublish(a);
        assertTrue(activeWithin(b, true));
        sendFrom(b, "b took over");
        assertEquals("b took over", new String((byte[]) ((TibrvMsg) out.poll(WAIT, TimeUnit.MILLISECONDS)).get("body"), "UTF-8"));
    }

    @Test
    public void aLoneFaultTolerantClientSends() throws Exception {
        publish("plain", "/plain", 0, recorder);
        // The ft client gets a callback endpoint like an asynchronous client; alone in its group,
        // it sends all three requests.
        ServiceClient client = new ServiceClient("tibrv:/T.PLAIN", Configurator.getConfigurable("client", "ft"));
        ServiceEndpointImpl callback = new ServiceEndpointImpl("/AsyncCallback_ft", client.getConfigurable(), 1, null);
        callback.getContextData().put("async.client", client);
        Registry.publish(callback);
        for (int i = 0; i < 3; i++) {
            send(tibco, "ft", "tibrv:/T.PLAIN", "ft" + i, null);
        }
        assertEquals(List.of("ft0", "ft1", "ft2"), nextBodies(3));
    }

    // 9 ----------------------------------------------------------------------------------

    @Test
    public void batchesArePacedAndSlowedByFastProducerWarnings() throws Exception {
        BlockingQueue raw = listen("batch", "T.BATCH");
        long start = System.currentTimeMillis();
        // With the batch client's settings, a four-byte body takes at least 200 ms to send and
        // reaches the batch network as five raw messages.
        send(tibco, "batch", "tibrv:/T.BATCH", "abcd", null);
        assertTrue(System.currentTimeMillis() - start >= 200);
        for (int i = 0; i < 5; i++) {
            assertNotNull(raw.poll(WAIT, TimeUnit.MILLISECONDS));
        }

        // A controller built with 1 and 100. After one send, a warning passed to onMsg slows the
        // next send to at least 200 ms. The send after that waits at least 100 ms but less than
        // the slowed one, so the delay eases off again.
        BatchController controller = new BatchController(1, 100);
        controller.beforeSend();
        controller.onMsg(null, new TibrvMsg());
        start = System.currentTimeMillis();
        controller.beforeSend();
        long slowed = System.currentTimeMillis() - start;
        assertTrue(slowed >= 200);
        start = System.currentTimeMillis();
        controller.beforeSend();
        long paused = System.currentTimeMillis() - start;
        assertTrue(paused + " ms after " + slowed + " ms", paused >= 100 && paused < slowed);
    }
}
