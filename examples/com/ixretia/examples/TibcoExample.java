/*
 * Runs one request and reply over the Rendezvous transport inside a single process. The
 * configuration file is fed to the Configurator first, because the transport, the echo endpoint
 * and the client all read their settings from it by section. One Tibco instance is shared: main
 * sends the request with it, and the Echo handler uses it to open a new connection back to the
 * reply-to address of that request. The reply reaches a separately published callback endpoint,
 * and main waits for it by the request's message id. The finally block stops and destroys the
 * transport even if a step in between throws.
 */
package com.ixretia.examples;

import com.idoox.util.UUID;
import com.ixretia.transport.tibcorv.Tibco;
import com.ixretia.wasp.async.AsyncRuntimeManager;
import com.ixretia.wasp.webservice.CurrentImpl;
import com.ixretia.wasp.webservice.ServiceEndpointImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.idoox.config.Configurator;
import org.idoox.transport.InputMessage;
import org.idoox.transport.OutputMessage;
import org.idoox.transport.TransportMethod;
import org.idoox.transport.client.ClientConnection;
import org.idoox.transport.client.Endpoint;
import org.idoox.transport.server.ConnectionHandler;
import org.idoox.transport.server.ServerConnection;
import org.idoox.wasp.Context;
import org.ixretia.wasp.addressing.AddressingHeaders;
import org.ixretia.wasp.addressing.EndpointReference;
import org.ixretia.wasp.webservice.Current;
import org.ixretia.wasp.webservice.ICurrent;
import org.ixretia.wasp.webservice.Registry;
import org.ixretia.wasp.webservice.ServiceClient;
import org.ixretia.wasp.webservice.ServiceClientContext;

/**
 * Does what the server does with the TIBCO Rendezvous transport: loads and starts it with the
 * configuration file (conf/tibcorv/transport.xml by default), publishes an echo service, sends it a
 * request from a client, prints the reply that comes back to the client's callback endpoint,
 * then stops and destroys the transport.
 */
public class TibcoExample {

    /**
     * Copies the stream in 256-byte pieces until a read returns no bytes, then decodes everything
     * at once as UTF-8, so a multi-byte character split across two pieces is still decoded whole.
     */
    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[256];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    /** The echo service: answers to the reply-to address of the request. */
    static class Echo implements ConnectionHandler {
        /**
         * The same transport instance that main started, used to open the reply connection.
         */
        private final Tibco tibco;

        Echo(Tibco tibco) {
            this.tibco = tibco;
        }

        public void handlePost(ServerConnection connection) {
            try {
                String body = read(connection.getInputMessage());
                // The incoming addressing headers come from the context data of the current call
                // under "addressing.input"; they supply the request's message id and its reply-to
                // reference.
                AddressingHeaders in = (AddressingHeaders) Current.getCallContext().getContextData().get("addressing.input");
                System.out.println("echo service got \"" + body + "\", message id " + in.messageID + ", reply to " + in.replyTo.getAddress());
                // The reply goes to the request's reply-to with a new id and names the request's
                // id as related RESPONSE; main waits on that same request id.
                AddressingHeaders out = new AddressingHeaders(in.replyTo, UUID.uuidgen());
                out.setRelatedMessageID(in.messageID, AddressingHeaders.Relationship.RESPONSE);
                Map properties = new HashMap();
                properties.put("addressing.output", out);
                // The output headers travel to the transport under "addressing.output", the same
                // key the client request uses in main.
                ClientConnection reply = tibco.newConnection(new Endpoint(in.replyTo.getAddress()), TransportMethod.POST, properties);
                OutputMessage message = reply.getOutputMessage();
                message.setStringHeader("content-type", "text/plain");
                message.write(("echo: " + body).getBytes("UTF-8"));
                message.close();
            } catch (IOException e) {
                // handlePost declares no checked exceptions, so read and write failures are
                // rethrown unchecked.
                throw new IllegalStateException(e);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        // The first program argument, if given, replaces the default configuration path.
        File file = new File(args.length > 0 ? args[0] : "conf/tibcorv/transport.xml");
        String url = file.getAbsoluteFile().toURI().toString();
        try (InputStream in = new FileInputStream(file)) {
            // The absolute file URL is passed along with the stream as the location of the
            // configuration being loaded.
            Configurator.getConfigurator().update(in, url);
        }

        Tibco tibco = new Tibco();
        // load reads the "tibrv" transport section and has to come before start.
        tibco.load(Configurator.getConfigurable("transport", "tibrv"));
        tibco.start(null);
        try {
            System.out.println("transport started, server address " + tibco.getAbsolutePath("/")[0]);

            ServiceEndpointImpl echo = new ServiceEndpointImpl("/echo", Configurator.getConfigurable("endpoint", "echo"), 0, new Echo(tibco));
            Registry.publish(echo);
            System.out.println("echo service published at " + tibco.getAbsolutePath("/echo")[0]);

            // the client and its endpoint for asynchronous replies
            ServiceClient client = new ServiceClient("tibrv:/EXAMPLE.ECHO", Configurator.getConfigurable("client", "echoClient"));
            // A UUID makes the callback path unique. The endpoint shares the client's configurable
            // and gets no handler of its own.
            ServiceEndpointImpl callback = new ServiceEndpointImpl("/AsyncCallback_" + UUID.uuidgen(), client.getConfigurable(), 1, null);
            // Registering the client under "async.client" in the endpoint's context data ties
            // replies arriving here to this client.
            callback.getContextData().put("async.client", client);
            Registry.publish(callback);
            // The reply-to address is the external form of the first absolute address of the
            // callback path.
            String replyTo = tibco.getAbsolutePath(callback.getPath())[0].toExternalForm();
            System.out.println("client callback endpoint listens at " + replyTo);

            // Puts the current thread into the call state of a client call for this client before
            // the connection below is opened.
            CurrentImpl.ThreadLocals current = ((CurrentImpl) Context.getInstance(ICurrent.class)).getThreadLocals();
            current.processingType = Current.CLIENT;
            current.serviceClientContext = new ServiceClientContext(client);
            // The request is addressed to the service URL with a fresh message id, and replies are
            // directed to the callback endpoint.
            AddressingHeaders request = new AddressingHeaders(new EndpointReference(client.getServiceURL()), UUID.uuidgen());
            request.replyTo = new EndpointReference(replyTo);
            Map properties = new HashMap();
            properties.put("addressing.output", request);
            ClientConnection connection = tibco.newConnection(new Endpoint(client.getServiceURL()), TransportMethod.POST, properties);
            OutputMessage out = connection.getOutputMessage();
            out.setStringHeader("content-type", "text/plain");
            out.write("hello over Rendezvous".getBytes("UTF-8"));
            out.close();
            System.out.println("client sent request " + request.messageID);

            // Returns null when no reply matching the request id arrives within the 10000 limit;
            // the print below covers that case.
            InputMessage reply = AsyncRuntimeManager.waitForResponse(request.messageID, 10000);
            System.out.println(reply == null ? "no reply came" : "client got reply \"" + read(reply) + "\" ("
                + reply.getContentType() + ")");

            // Both endpoints are unpublished while the transport is still running; the finally
            // block stops it afterwards.
            Registry.unpublish(callback);
            Registry.unpublish(echo);
        } finally {
            tibco.stop();
            tibco.destroy();
        }
        System.out.println("transport stopped and destroyed");
    }
}
