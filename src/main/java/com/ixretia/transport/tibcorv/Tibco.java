/*
 * Carries web service calls over TibcoRV messaging, on both the server and the client side. load
 * resolves the transport-wide default configuration and opens the Tibrv library. start creates the
 * shared message queue, its dispatcher, the worker pool and the FT registry, then subscribes to
 * the service registry so that each published endpoint gets a listener bound to its subject.
 * Incoming messages reach onMsg, which groups chunks by message id, hands the first chunk of a
 * message to a pool thread and feeds later chunks into the same input stream, confirming CM
 * messages unless confirmation is left to the handler. newConnection builds outgoing connections
 * from cached client or endpoint configuration, sharing Bus objects by bus name and CM transports
 * by CM configuration; stop and destroy release these resources.
 */
package com.ixretia.transport.tibcorv;

import com.idoox.debug.Category;
import com.idoox.util.UUID;
import com.ixretia.transport.tibcorv.config.CachedTibcoRVConfig;
import com.ixretia.transport.tibcorv.config.ConfigException;
import com.ixretia.wasp.webservice.ServiceEndpointImpl;
import com.tibco.tibrv.Tibrv;
import com.tibco.tibrv.TibrvCmListener;
import com.tibco.tibrv.TibrvCmMsg;
import com.tibco.tibrv.TibrvCmQueueTransport;
import com.tibco.tibrv.TibrvCmTransport;
import com.tibco.tibrv.TibrvDispatcher;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgCallback;
import com.tibco.tibrv.TibrvQueue;
import com.tibco.tibrv.TibrvRvdTransport;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.idoox.config.Configurable;
import org.idoox.transport.Transport;
import org.idoox.transport.TransportMethod;
import org.idoox.transport.TransportStartException;
import org.idoox.transport.URI;
import org.idoox.transport.client.ClientConnection;
import org.idoox.transport.client.Endpoint;
import org.idoox.transport.server.ConnectionHandler;
import org.idoox.transport.server.ServerConnection;
import org.idoox.util.RuntimeWrappedException;
import org.idoox.wasp.Context;
import org.ixretia.transport.tibcorv.ExplicitCMConfirmation;
import org.ixretia.transport.tibcorv.config.BusConfig;
import org.ixretia.transport.tibcorv.config.CMConfig;
import org.ixretia.transport.tibcorv.config.ClientConfig;
import org.ixretia.transport.tibcorv.config.DQConfig;
import org.ixretia.transport.tibcorv.config.EndpointConfig;
import org.ixretia.transport.tibcorv.config.FTConfig;
import org.ixretia.transport.tibcorv.config.RVDParamConfig;
import org.ixretia.transport.tibcorv.config.TibcoRVConfig;
import org.ixretia.transport.tibcorv.config.TibcoRVTransportConfig;
import org.ixretia.wasp.addressing.AddressingHeaders;
import org.ixretia.wasp.addressing.EndpointReference;
import org.ixretia.wasp.webservice.Current;
import org.ixretia.wasp.webservice.LookupException;
import org.ixretia.wasp.webservice.PublishException;
import org.ixretia.wasp.webservice.Registry;
import org.ixretia.wasp.webservice.ServiceClient;
import org.ixretia.wasp.webservice.ServiceClientContext;
import org.ixretia.wasp.webservice.ServiceEndpoint;
import org.ixretia.wasp.webservice.ServiceEndpointContext;
import org.ixretia.wasp.webservice.ServiceEndpointListener;

/**
 * Serves as the transport, the Tibrv callback for every endpoint listener it creates, and the
 * registry listener that receives publish and unpublish events. The listeners map and the CM
 * transport cache are read and changed under publishLock. In-progress and refused message ids
 * share the messagesInProgress monitor.
 */
public class Tibco implements Transport, VetoableChangeListener, 
TibrvMsgCallback, ServiceEndpointListener {

  // static ==================================================================
  
  private static final Category log = Category.getCategory(Tibco.class.getName());

  /**
   * Non-null only if debug was enabled for the traffic category when the class was loaded. Both
   * callbacks test this field for null rather than the logger level, so turning debug on later
   * does not start body logging.
   */
  private static final Category incomingTrafficLog;
  
  static {
    Category trafficCategory = Category
      .getCategory("com.ixretia.transport.traffic.tibcorv.input");
    incomingTrafficLog = trafficCategory.isDebugEnabled()
      ? trafficCategory : null;
  }
  
  /**
   * Only URIs with this scheme are mapped to local paths by getLocalPath.
   */
  private static final String SERVER_SCHEME = "tibrv";
  /**
   * Prefix for every address this transport builds. For example, subject "svc.A" becomes
   * "tibrv:svc.A" as a reply address and "tibrv:/svc.A" as the addressing target in onMsg.
   */
  private static final String SERVER_URL = SERVER_SCHEME + ":";
  /**
   * Upper bound of the server worker pool. When no worker is free, onMsg refuses the message
   * instead of queueing it.
   */
  private static final int MAX_SERVER_THREADS = 80;
  /**
   * Reply timeout used when neither the client or endpoint configuration nor the async client
   * configuration gives one.
   */
  private static final int DEFAULT_REPLY_TIMEOUT = 40;
  
  /** maps endpoints and service clients to TibcoRV configurations */
  private Map configs = Collections.synchronizedMap(new WeakHashMap());
  
  /**
   * Field names that onMsg reads from every incoming message to group chunks: chunk number,
   * last-chunk flag, own message id and the id it relates to.
   */
  public static final String TIBCO_CHUNK_NUMBER = "chunk-number";
  public static final String TIBCO_LAST_CHUNK = "chunk-last";
  public static final String TIBCO_MESSAGE_ID = "message-id";
  public static final String TIBCO_RELATES_TO_ID = "relates-to";
  
  /**
   * Field holding the payload bytes; in this class it is read only for debug traffic logging.
   */
  public static final String TIBCO_BODY = "body";
  
  /**
   * Header field names exposed for the transport's other classes; this class does not read them.
   */
  public static final String TIBCO_LOCATION_HEADER = "location";
  public static final String TIBCO_METHOD_HEADER = "method";
  public static final String TIBCO_SC_HEADER = "status-code";
  public static final String TIBCO_REPLY_TO_HEADER = "status-code";
  
  /**
   * Subject on which the daemon publishes fast-producer warnings. A Bus subscribes to it only when
   * batching is configured, and routes the warnings to its BatchController.
   */
  private static final String FASTPRODUCER_SUBJECT = "_RV.WARN.SYSTEM.CLIENT.FASTPRODUCER";
  
  /**
   * Prefixes matched against the ADV_NAME field of delivery advisories in
   * SentChunksRegistry.onMsg.
   */
  private static final String DELIVERY_COMPLETE_ADVISORY = "DELIVERY.COMPLETE.";
  private static final String DELIVERY_FAILED_ADVISORY = "DELIVERY.FAILED.";
  /**
   * Wildcard subscription that covers both the completed and the failed delivery advisories for
   * every CM correspondent on a bus.
   */
  private static String DELIVERY_ADVISORY_SUBJECT = "_RV.*.RVCM.DELIVERY.>";
  
  /**
   * Each TibcoListener is stored twice here: under its endpoint path and under its real subject.
   * Guarded by publishLock.
   */
  private Map listeners = new HashMap();
  /**
   * Bus objects keyed only by bus name, created lazily in getBus under this map's monitor.
   */
  private Map buses = new HashMap();
  /**
   * Message id mapped to the MessageInProgress of a multi-chunk message that is still receiving
   * chunks; guarded by its own monitor.
   */
  private Map messagesInProgress = new HashMap();
  /**
   * Ids of refused messages mapped to the refusal time in milliseconds; guarded by the
   * messagesInProgress monitor, not its own.
   */
  private Map errorMessages = new HashMap();
   
  // events -------------------------------------
  private ConnectionHandler conHandler;
    
  // thread pool --------------------------------
  private TibcoPool threadPool;
    
  /**
   * Drains messageQueue on its own thread and invokes onMsg for every listener bound to that
   * queue.
   */
  private TibrvDispatcher serverDispatcher;    
    
  /**
   * Shared by the plain RV listeners and by the CM listeners of endpoints without a DQ
   * configuration.
   */
  private TibrvQueue messageQueue; // CMListener passes all messages to this queue
  // dispatcher is connected to the queue
  
  private Object publishLock = new Object();
  /**
   * Serves only as a monitor in destroy.
   */
  private Object clientTCL = new Object();
  
  /** true for server */
  private boolean server = false;    
  
  /** true if started */
  private boolean started = false;
  
  /** allowed methods */
  public final static Set METHODS;

  /** default preinterpreted TibcoRV configuration */
  CachedTibcoRVConfig defaultConfig;

  /** fault tolerant configuration of available endpoints */
  FTRegistry ftRegistry;
  
  /**
   * All configuration documents which were read during load method
   * invocation.
   */
  Set importedConfigDocuments;
  
  static {
    /* POST is used to indicate response to oneway request */
    METHODS = new HashSet(2);
    // POST is the only method in the set, and newConnection rejects any other method with a
    // runtime exception.
    METHODS.add(TransportMethod.POST);
  }

  /** Cache of CM transports thru which services are published, keyed by CM configuration:
   * - correspondent name
   * - endpoint request-old attribute
   * - endpoint ledger name
   * - endpoint ledger-sync attribute
   */
  private Map cmTransportCache = Collections.synchronizedMap(new HashMap());

  // from Transport ==========================================================
  
  public void load(Configurable conf) {
    // Must run before start and newConnection, because it opens the library they depend on.
    log.info("Loading TibcoRV transport...");    
    // A fresh set for each load; it is passed to every CachedTibcoRVConfig built later, so
    // documents read while resolving endpoint and client configurations are collected here too.
    importedConfigDocuments = new HashSet();
    // When the configurable carries no transport section, narrow gives null, defaultConfig stays
    // null, and endpoint and client configurations are then built with a null default.
    TibcoRVTransportConfig transportConfig = (TibcoRVTransportConfig)
            conf.narrow(TibcoRVTransportConfig.class);
    
      
    if (transportConfig != null) {
      try {
         // default publication attribute
         defaultConfig = new CachedTibcoRVConfig(
           transportConfig, 
           null, 
           CachedTibcoRVConfig.CLIENT | CachedTibcoRVConfig.ENDPOINT, 
           importedConfigDocuments);
      }
      catch (ConfigException e) {
        // A broken transport configuration aborts loading; the library is not opened in that case.
        throw new RuntimeWrappedException("Error reading TibcoRV transport configuration.", e);
      }
    }
 
    // open Tibrv in native implementation
    try {
      // Opened once here and closed in destroy; every queue, transport and listener created
      // afterwards depends on it.
      Tibrv.open(2);
    }
    catch (TibrvException e) {
      // An open failure is logged and rethrown, so the server flag stays false and getType keeps
      // its client value.
      log.error("Failed to open Tibrv in native implementation: " + e.getMessage());
      throw new RuntimeWrappedException("Failed to open Tibrv in native implementation.", e);
    }
    
    // Only a load that completes reaches this line, after which getType reports the server value.
    server = true;
  }    
  
  /**
   * Stops first when running, so that listeners, CM transports and buses are destroyed before the
   * library they depend on is closed.
   */
  public void destroy() {
    if (started) stop();
    // clientTCL is held so that two concurrent destroy calls run their cleanup one at a time.
    synchronized (clientTCL) {
      try {
        // drop cached configurations
        configs.clear();
        // Closes the library opened in load; a failure is logged and rethrown wrapped.
        Tibrv.close();
        log.info("TIBCO transport destroyed.");
      } catch (TibrvException e) {
        log.error("Problem during destroying Tibrv: " + e.getMessage());
        throw new RuntimeWrappedException("Problem during destroying Tibrv.", e);
      }
      
      // Cleared last; any configuration resolved after this receives a null document set.
      importedConfigDocuments = null;
    }
  }
  

  /**
   * Returns 3 once load has completed and 2 otherwise.
   */
  public int getType() {
    if (server)
      return 3;
    else
      return 2; 
  }

  public Set getMethods() {
    return METHODS;
  }

  /** if uri is null, it is server */
  public synchronized void start(URI uri) throws TransportStartException {
    // A second start without an intervening stop is rejected.
    if (started) throw new TransportStartException("TIBCO transport already started!");
    // Network, port and daemon come from the bus configuration of each client or endpoint, so only
    // a null URI or one with just a scheme is accepted. For example, "tibrv:" passes, while a URI
    // with a port is refused.
    if (uri != null && (uri.getHost() != null || uri.getPort() != -1)) {
      log.info("TibcoRV transport network address, port, etc. is configured using service client / endpoint configuration. Start the server using startServer(\"" + SERVER_URL + "\")");
      throw new RuntimeException("TibcoRV transport network address, port, etc. is configured using service client / endpoint configuration. Start the server using startServer(\"" + SERVER_URL + "\")");
    }
    // A null URI means the server is being started.
    if (uri == null)
      log.info("Starting TIBCO transport.");
    else
      log.info("Starting TIBCO transport for scheme: " + uri.getScheme());

    // tibco queue is created for receiving advisories and publishing messages
    try {
      // A single queue for all listeners without DQ. The UUID suffix keeps its name distinct
      // across repeated starts.
      messageQueue = new TibrvQueue();
      messageQueue.setName("TibcoQueue_" + UUID.uuidgen());
    }
    catch (TibrvException e) {
      log.error("Error while creating queue for incoming messages: " + e.getMessage());
      // Without a queue nothing can be dispatched, so start aborts before any other resource is
      // created.
      throw new RuntimeWrappedException("Error while creating queue for incoming messages", e);
    }

    // create dispatcher
    serverDispatcher = new TibrvDispatcher(messageQueue);

    // create server side thread pool
    threadPool = new TibcoPool(0, MAX_SERVER_THREADS);
    // Looked up once and handed to every TibcoConnectionHolder created by onMsg.
    conHandler = (ConnectionHandler) Context.getInstance(ConnectionHandler.class);
    
    // create support for fault tolerant listeners
    ftRegistry = new FTRegistry(messageQueue);
        
    // server
    log.info("Ixretia Server/TibcoRV transport started.");
    // The registry listener is added before the existing endpoints are scanned, so an endpoint
    // published in between is seen by onPublish through at least one of the two routes.
    Registry.addListener(this);
    
    // Register already published endpoints.
    // onPublish handles synchronization
    registerPublishedEndpoints();
    
    // Set last, so when start throws part-way, stop finds started false and does nothing.
    started = true; 
  }


  /**
   * Synchronized together with start, so the two never interleave; calling it when not started
   * does nothing.
   */
  public synchronized void stop() {
    if (started) {
      // Cleared first, so a concurrent destroy or a repeated stop skips the teardown.
      started = false;
      // Unsubscribing first stops new onPublish and onUnpublish calls from arriving while the
      // listener maps are being emptied.
      Registry.removeListener(this);

      // destroy the listeners
      synchronized (publishLock) {

        // destroy cm transports
        for (Iterator iter = cmTransportCache.values().iterator(); iter.hasNext();) {
          ((TibrvCmTransport) iter.next()).destroy();
        }
        // CM transports are destroyed and cleared under publishLock, so no listener can be set up
        // against a transport that is already destroyed.
        cmTransportCache.clear();  

        // destroy listeners
        for (Iterator iter = listeners.values().iterator(); iter.hasNext();  ) {
          ((TibcoListener) iter.next()).destroy(ftRegistry);
        }

        // Both the path entry and the subject entry of each listener are removed, and FT
        // registrations end with the registry.
        listeners.clear();
        ftRegistry.destroy();
      }

      // destroy buses 
      for (Iterator iter = buses.values().iterator(); iter.hasNext(); ) {
        ((Bus) iter.next()).destroy();
      }

      // Buses are destroyed after the listeners and CM transports that were built on their rvd
      // transports.
      buses.clear();

      // The dispatcher is destroyed before the queue it drains; both fields are then nulled, and
      // the worker pool goes last.
      serverDispatcher.destroy();
      messageQueue.destroy();
      messageQueue = null;
      serverDispatcher = null;
      threadPool.destroy();
    }
  }


  /* methods TibrvMsgCallback interface............................................ */


  /** called by TibrvCmListener for incoming messages
   * 
   * @param listener TibrvCmListener that got the message.
   * @param msg incoming message.
   */
  public void onMsg(TibrvListener listener, TibrvMsg msg) {
    // this method also receives CMDelivery messages
    
    if (incomingTrafficLog != null) {
      // The body is decoded with the platform default charset purely for the log line; a field
      // read error is logged in its place.
      try {
        // log request only if system is in debug mode
        byte[] bodyBytes = (byte[])msg.get(TIBCO_BODY);
        if (bodyBytes != null) {
        incomingTrafficLog.debug(msg + " body=[" + new String(bodyBytes) + ']');
        }
      }
      catch (TibrvException e) {
        incomingTrafficLog.debug(msg + " body=[couldn't get the body: "
                                     + e.getMessage() + "]");
      }
    }

    // Set when no worker is free, which also suppresses confirmation of the chunk.
    boolean refused = false;
    
    String messageID;
    String relatesTo;
    boolean lastChunk;
    int chunkNumber;
    
 
	// The ids and chunk fields are read before any shared state is touched; a read failure ends
	// the callback with a wrapped runtime exception.
	try {

		// check if this chunk belongs to some started conversation
		messageID = (String)msg.get(TIBCO_MESSAGE_ID);
		relatesTo = (String)msg.get(TIBCO_RELATES_TO_ID);
		// A chunked message carries the last-chunk flag; its chunk number defaults to 0 when the
		// field is absent.
		if (msg.get(TIBCO_LAST_CHUNK) != null) {
		  lastChunk = ((Boolean) msg.get(TIBCO_LAST_CHUNK)).booleanValue();
		  chunkNumber = msg.getAsInt(TIBCO_CHUNK_NUMBER, 0);
		}
		else { // this message is not chunked, emulate that it is
		  // A message without chunk fields has chunk 1 and last=true written into the message
		  // itself, so it is passed on with the same fields as a one-chunk chunked message.
		  msg.update(TIBCO_CHUNK_NUMBER, 1, (short) 19);
		  msg.update(TIBCO_LAST_CHUNK, true);
		  lastChunk = true;
		  chunkNumber = 1;
		}
	  }
	  catch (TibrvException e) {
		log.error("Exception during processing of incoming message: " + e.getMessage());
		throw new RuntimeWrappedException("Exception during processing of incoming message.", e);
	  }
	
  // Looking up the in-progress entry and checking for refusal under one monitor keeps both in step
  // with the refusal path below.
  MessageInProgress messageInProgress;
  synchronized (messagesInProgress) {

	// If this messageId was previously refused, ignore this message.
	if (errorMessages.containsKey(messageID)) { 
	  // Every later chunk of a refused message is dropped here without confirmation.
	  return; 
	}

	// A null result means this is either the first chunk or a single-chunk message.
	messageInProgress = (MessageInProgress) messagesInProgress.get(messageID);
  }

  boolean explicitConfirmation = false;
  
  // First chunk: a new server connection is created and queued to a worker.
  if (messageInProgress == null) { // this is the first chunk
				  
	try {

	  // The send subject becomes the addressing target for the call.
	  String subjectName = msg.getSendSubject();
	  TibcoListener listenerHolder;
	  synchronized (publishLock) {
		// Listeners are found by their real subject. A message on a subject with no listener is
		// dropped without confirmation.
		listenerHolder = (TibcoListener)listeners.get(listener.getSubject());
		
		// nobody listens to the subject
		if (listenerHolder == null) { 
		  return; 
		}
	  }
		
	  // A worker is assigned only when one is free; otherwise the whole message is refused rather
	  // than queued.
	  if (threadPool.getFreeThreadsCount() != 0) { // there are empty working threads in the pool    
			
		// The connection receives both id maps, so it can read and change the shared chunk and
		// refusal state.
		TibcoConnection newConnection = 
		new TibcoConnection(msg, 
		  listenerHolder.replyTimeout,
		  new Endpoint(SERVER_URL + listenerHolder.path),
		  messagesInProgress,
		  errorMessages);

		ChunkedInputStreamOverTibco inputStream = newConnection.getChunkedInputStream();
			  
		// Call context data carries the addressing headers and, when requested, the confirmation
		// object to the handler thread.
		Map callContextData = new HashMap(4, 0.75F);
					
		// addressing.input contributes to AddressingInterceptor
		AddressingHeaders addr = new AddressingHeaders(new EndpointReference(SERVER_URL + '/' + subjectName), messageID);
		String replySubject = msg.getReplySubject();
		// Without a reply subject the request carries no reply-to or fault-to address.
		if (replySubject != null) {
		  String replyTo = SERVER_URL + replySubject;
		  addr.replyTo = new EndpointReference(replyTo);
		  // Faults are routed to the same address as replies.
		  addr.faultTo = addr.replyTo;
		}
				  
		addr.setRelatedMessageID(relatesTo, null);
		callContextData.put("addressing.input", addr);
				  
		// Check if reliable CM transport is used. If so check if there is explicit confirmation.
		ExplicitCMConfirmationImpl ec = null;

		// Explicit confirmation applies only to CM listeners whose endpoint context data contains
		// the required key.
		if (listener instanceof TibrvCmListener && listenerHolder.endpointContextData.containsKey(ExplicitCMConfirmation.EXPLICIT_CONFIRMATION_REQUIRED)) {
		  ec = new ExplicitCMConfirmationImpl((TibrvCmListener) listener);
		  // For async callbacks the confirmation object travels inside the map that is propagated
		  // to the client call context; for other endpoints it is put straight into the call
		  // context data.
		  if (listenerHolder.isAsyncCallback) {
			Map propagate = new HashMap();
			propagate.put(ExplicitCMConfirmation.EXPLICIT_CONFIRMATION, ec);
					  
			callContextData.put("async.callcontext.propagate.to.client", propagate);
		  }
		  else {
			callContextData.put(ExplicitCMConfirmation.EXPLICIT_CONFIRMATION, ec);
		  }

		  // prepare for explicit confirmation
		  try {
			// Only chunks with a positive CM sequence are recorded. For other chunks
			// explicitConfirmation stays false, and the automatic confirmation below skips them as
			// well because it checks the same sequence.
			if (TibrvCmMsg.getSequence(msg) > 0) { // this is the real CM message
			  ec.addMessageChunk(msg);
			  if (lastChunk) {
				// Marks the message complete only on its last chunk, so the handler confirms after
				// all chunks are recorded.
				ec.setMessageComplete();
			  }
				
			  // Leaves confirmation of this chunk to the handler and skips the automatic
			  // confirmation at the end.
			  explicitConfirmation = true;
			}
		  }
		  catch (TibrvException e) {
			log.error("Error preparing during explicit confirmation of chunk #" + chunkNumber + ": " + e.getMessage());
			throw new RuntimeWrappedException("Error preparing during explicit confirmation of chunk #" + chunkNumber + ".", e);
		  }
		}

	    synchronized (messagesInProgress) {
		  // remember this message id, so that when following chunk arrives
          // we know it is not the first one and that it belongs to the same message
		  if (!lastChunk) { // if there will be only one chunk, no need to remember message id.
			messagesInProgress.put(messageID, new MessageInProgress(inputStream, ec));
		  }
		}
				
		// put the holder to the pool -- next thread will pick it up
		TibcoConnectionHolder connectionHolder = new TibcoConnectionHolder(newConnection, conHandler, callContextData);
			  
		// Hands the connection to the pool; onMsg does not wait for the handler.
		threadPool.job(connectionHolder);
	  }
	  else { // no working thread is ready to deal with this request
			
		// A refusal records the id with the current time, so the errorMessages check drops all
		// following chunks; this first chunk is not confirmed either.
		refused = true;
			
		synchronized (messagesInProgress) {
		  errorMessages.put(messageID, new Long(System.currentTimeMillis()));
		}
			
		log.warn("Refusing message uuid: " + messageID);
	  }
	}
	catch (IOException e) {
	  // Failures creating the connection or its input stream are logged and rethrown wrapped.
	  log.error("I/O exception caught: " + e.getMessage());
	  throw new RuntimeWrappedException("I/O exception caught.", e);
	}
  }
  else {
	// a message chunk follows earlier chunks ...
			
	  synchronized (messageInProgress.inputStream) {
		try { 
		  // Appends the chunk to the stream that the worker of the first chunk is reading.
		  messageInProgress.inputStream.addChunk(msg);
		}
		catch (IOException e) {
		  log.error("Error while adding message chunk: " + e.getMessage());
		  throw new RuntimeWrappedException("Error while adding message chunk.", e);
		}
			
		try {
		  // The confirmation object exists only if the first chunk of this message set one up.
		  if (messageInProgress.explicitConfirmation != null && TibrvCmMsg.getSequence(msg) > 0) {
			messageInProgress.explicitConfirmation.addMessageChunk(msg);
			if (lastChunk) {
			  messageInProgress.explicitConfirmation.setMessageComplete();
			}
			
			explicitConfirmation = true;
		  }
		}
		catch (TibrvException e) {
		  log.error("Error preparing during explicit confirmation of chunk #" + chunkNumber + ": " + e.getMessage());
		  throw new RuntimeWrappedException("Error preparing during explicit confirmation of chunk #" + chunkNumber + ".", e);
		}
			
		// wake up the reader waiting for the next chunk
		messageInProgress.inputStream.notify(); 
	  }
			
  }
	
  // Automatic confirmation runs only for chunks that were neither refused nor left to explicit
  // confirmation.
  if (!refused && !explicitConfirmation) {
	// confirm this chunk if it has sequence number assigned
	if (listener instanceof TibrvCmListener) {
	  try {
		// A sequence of 0 means the chunk was not sent certified, so there is nothing to confirm.
		long seqno = TibrvCmMsg.getSequence(msg);
		if (seqno > 0 && listener.isValid()) {
		  // listener can be destroyed in engine destroy() during confirmation
		  ((TibrvCmListener) listener).confirmMsg(msg);
		}
	  } 
	  catch (TibrvException e) { 
		log.error("Problem during confirmation of chunk #" + chunkNumber + ": " + e.getMessage());
		throw new RuntimeWrappedException("Problem during confirmation of chunk #" + chunkNumber + ".", e);
	  }
	}
  }
}
  
  /** creates cm transport from configuration */
  private static TibrvCmTransport createCMTransport(CMConfig cmConfig, TibrvRvdTransport rvdTransport) throws TibrvException {
    // Returns null when no CM configuration is given.
    TibrvCmTransport cmTransport = null; 

    if (cmConfig != null) {
      String cmName = cmConfig.getCorrespondentName();
      // Unset request-old and ledger-sync flags count as false.
      boolean requestOld = cmConfig.getRequestOld() != null && cmConfig.getRequestOld().booleanValue();
      String ledgerName = cmConfig.getLedgerName();
      boolean syncLedger = cmConfig.getLedgerSync() != null && cmConfig.getLedgerSync().booleanValue();
      Integer messageTTL = cmConfig.getMessageTTL();

      // The CM transport is layered on the given rvd transport, so it has to be destroyed before
      // that transport.
      cmTransport = new TibrvCmTransport(rvdTransport, cmName, requestOld, ledgerName, syncLedger);
      // A time limit is set only when a message TTL is configured; otherwise the library default
      // applies.
      if (messageTTL != null) {
        cmTransport.setDefaultTimeLimit(messageTTL.intValue());
      }
        
      log.info("Server-side TIBCO/RVCM transport " + ((cmName == null) ? "" : cmName) + " started.");
    }

    return cmTransport;
  }

  
  /**
   * One bus per bus name, shared by every client and endpoint that names it. It owns the rvd
   * transport, an optional bus-level CM transport, the advisory listener that feeds
   * SentChunksRegistry, and, when batching is on, a fast-producer listener that feeds
   * BatchController.
   */
  class Bus {
 
    BusConfig busConfig;
    TibrvRvdTransport rvdTransport;
    TibrvCmTransport cmTransport;
    
    SentChunksRegistry chunksRegistry;
    BatchController batchController;

    TibrvQueue fastProducerQueue;
    TibrvListener fastProducerListener;
    private TibrvDispatcher fastproducerDispatcher;
    
    TibrvQueue advisoryQueue;
    private TibrvListener advisoryListener;
    private TibrvDispatcher advisoryDispatcher;

    
    public Bus(BusConfig busConfig, Category log) throws TibrvException {
      this.busConfig = busConfig;
      
      // Network and multicast are joined with ";". For example, network n and multicast m give
      // "n;m"; with only multicast set the result is ";m"; with neither it is "".
      String tibcoNetwork = getTibcoNetwork(busConfig);
      Integer port = busConfig.getPort();
      // Defaults the service to 7500 when no port is configured.
      if (port == null) { port = new Integer(7500); }
      
      RVDParamConfig rvdConfig  = busConfig.getRvd();
      String daemon = null;
      
      // Builds the daemon string. Address a with port p gives "a:p", address a alone gives
      // "a:7500", port p alone gives "p", and with neither the daemon stays null.
      if (rvdConfig != null) {
        daemon = rvdConfig.getAddress();
        Integer daemonPort = rvdConfig.getPort();
        
        if (daemon == null) {
          if (daemonPort != null) {
            daemon = daemonPort.toString();
          }
        }
        else {
          if (daemonPort != null) {
            daemon += ":" + daemonPort.toString();
          }
          else {
            daemon += ":" + 7500; // default daemon port
		  }
		}  
	  }
      
      // The rvd transport is created first, because every listener and CM transport below is bound
      // to it.
      rvdTransport = new TibrvRvdTransport(port.toString(), tibcoNetwork, daemon);
      
      log.info("Server-side TIBCO/RV transport started.");
      
      // Created before the advisory listener, since that listener delivers its messages to this
      // registry.
      chunksRegistry = new SentChunksRegistry();
      
      // create queue for delivery advisories and listen for messages on this queue
      try {
        // Advisories have their own queue and dispatcher, so they are not held up behind the
        // server message queue.
        advisoryQueue = new TibrvQueue();
        advisoryQueue.setName("AdvisoryQueue_" + UUID.uuidgen());
      }
      catch (TibrvException e) {
        log.error("Error creating queue for ADVISORY messages: " + e.getMessage());
        throw new RuntimeWrappedException("Error creating queue for ADVISORY messages.", e);
      }
    
      // create dispatcher
      advisoryDispatcher = new TibrvDispatcher(advisoryQueue);
      
      try {
        // Subscribes the registry to the delivery advisory wildcard on this bus's rvd transport.
        advisoryListener = new TibrvListener(advisoryQueue, chunksRegistry, rvdTransport, DELIVERY_ADVISORY_SUBJECT, null); 
      }
      catch (TibrvException e) {
        log.error("Failed to create listener for ADVISORY messages on transport " + rvdTransport + ": " + e.getMessage());
        throw new RuntimeWrappedException("Failed to create listener for ADVISORY messages on transport " + rvdTransport + ".", e);
      }

      // get batch controller parameters and create controller if needed
      int batchSize = getValue(busConfig.getBatchSize());
      if (batchSize > 0) {
        batchController = new BatchController(batchSize, getValue(busConfig.getBatchInterval()));

        // create queue for fast producer messages advisories and listen for messages on this queue
        try {
          fastProducerQueue = new TibrvQueue();
          fastProducerQueue.setName("BatchControllerQueue_" + UUID.uuidgen());
        }
        catch (TibrvException e) {
          log.error("Error creating queue for FASTPRODUCER messages: " + e.getMessage());
          throw new RuntimeWrappedException("Error creating queue for FASTPRODUCER messages.", e);
        }
        
        // create dispatcher
        fastproducerDispatcher = new TibrvDispatcher(fastProducerQueue);

        try {
          // Fast-producer warnings reach the controller through its own queue and dispatcher.
          fastProducerListener = new TibrvListener(fastProducerQueue, batchController, rvdTransport, FASTPRODUCER_SUBJECT, null);
        }
        catch (TibrvException e) {
          log.error("Failed to create listener for FASTPRODUCER messages on transport " + rvdTransport + ": " + e.getMessage());
          throw new RuntimeWrappedException("Failed to create listener for FASTPRODUCER messages on transport " + rvdTransport + ".", e);
        }
      }
      
      // The bus-level CM transport is used by clients and endpoints that have no CM configuration
      // of their own.
      CMConfig cmConfig = busConfig.getCm();
      if (cmConfig != null) {
        cmTransport = createCMTransport(cmConfig, rvdTransport);
      }
      
    }
    
    /**
     * Returns an empty string, not null, when neither network nor multicast is set.
     */
    private String getTibcoNetwork(BusConfig busConfig) {
      String network = busConfig.getNetwork();
      String multicast = busConfig.getMulticast();
      String tibcoNetwork = (network == null ? "" : network);
      if (multicast != null) {
        tibcoNetwork += ";" + multicast;
      }
      return tibcoNetwork;
    }
    
    
    /**
     * Each resource is destroyed only if it was created. Listeners go before dispatchers,
     * dispatchers before queues, and the CM transport before the rvd transport it is layered on.
     */
    public void destroy() {
      if (fastProducerListener != null) { fastProducerListener.destroy(); }
      if (fastproducerDispatcher != null) { fastproducerDispatcher.destroy(); }
      if (fastProducerQueue != null) { fastProducerQueue.destroy(); }

      if (advisoryListener != null) { advisoryListener.destroy(); }

      if (advisoryDispatcher != null) { advisoryDispatcher.destroy(); }
      if (advisoryQueue != null) { advisoryQueue.destroy(); }

      if (cmTransport != null) { cmTransport.destroy(); }
      if (rvdTransport != null) { rvdTransport.destroy(); }
    }
  }

  
  /**
   * Returns null for any scheme other than "tibrv". A context path is prepended when present, e.g.
   * "/ctx" plus "/svc" gives "/ctx/svc".
   */
  public String getLocalPath(URI uri) {
    if (!SERVER_SCHEME.equals(uri.getScheme())) {
      return null;
    }
    
    return uri.getContextPath() == null ? uri.getPath() :
      uri.getContextPath() + uri.getPath(); 
  }
  
  
  public Endpoint[] getAbsolutePath(String path)
  throws MalformedURLException {
    // Endpoint that carries only the scheme; it stands for the server and is the base for listener
    // addresses.
    Endpoint serverEndpoint = new Endpoint(SERVER_SCHEME, null, null, -1, null, null);
    
    // The root path maps to the server endpoint itself.
    if ("/".equals(path)) { // this is server
      return new Endpoint[] { serverEndpoint };
    }
    
    TibcoListener holder;
    synchronized (publishLock) { 
      holder = (TibcoListener) listeners.get(path);
    }
    
    if (holder != null) { // listener registered
      // A registered path resolves to the listener's real subject, e.g. a listener on "svc.A"
      // gives the server endpoint plus "/svc.A".
      return new Endpoint[] { new Endpoint(serverEndpoint, "/" + holder.realSubject) };
    }
    else if (path.startsWith("/AsyncCallback_")) { // client
      log.error("Client-side TibcoRV transport configuration missing");
      throw new RuntimeException("Client-side TibcoRV transport configuration missing");
    }
    else { // error
      log.error("TibcoRV transport configuration missing (endpoint with path: " + path + ")");
      throw new RuntimeException("TibcoRV transport configuration missing (endpoint with path: " + path + ")");
    }
  }
 
  
  /**
   * Builds an outgoing connection from the configuration of the current endpoint or client. The
   * bus, chunk size, reply timeout, CM transport and FT status are chosen in that order.
   */
  public ClientConnection newConnection(URI uri, TransportMethod method, Map properties) throws IOException {
    if (method != TransportMethod.POST) {
      log.error("Method " + method + " not supported. Only POST is supported.");
      throw new RuntimeException("Method " + method + " not supported. Only POST is supported.");
    }
    // Processing type 2 takes configuration and context data from the current service endpoint;
    // every other type uses the current service client.
    boolean async = Current.getProcessingType() == 2;
    
    CachedTibcoRVConfig config = null;
    Map contextData = null;
    
    try {
      if (async) {
        
        ServiceEndpointContext serviceEndpointContext = Current.getServiceEndpointContext();
        config = getCachedEndpointConfig( serviceEndpointContext.getServiceEndpoint() );
        
        if ( config == null ) {
          throw new RuntimeException("TibcoRV transport configuration missing (endpoint with path: " + serviceEndpointContext.getServiceEndpoint().getPath() + ")");
        }
        
        contextData = serviceEndpointContext.getContextData();
      }
      else {

        ServiceClientContext serviceClientContext = Current.getServiceClientContext();
        config = getCachedClientConfig(serviceClientContext.getServiceClient());
        
        if (config == null) {
          // A failed lookup of the service URL is ignored, so the error message shows "<unknown>".
          String serviceURL = "<unknown>";
          try {
            serviceURL = serviceClientContext.getServiceClient().getServiceURL();
          }
          catch ( LookupException e) {}
          
          throw new RuntimeException("TibcoRV transport configuration missing (client with service URL: " + serviceURL + ")");          
        }
        contextData = serviceClientContext.getContextData();
      }
    }
    catch (ConfigException e) {
      throw new RuntimeWrappedException(e);
    }
    
    BusConfig busConfig = config.getBusConfig(); 
    Bus bus = null;
    try {  
      bus = getBus(busConfig);
    }
    catch (TibrvException e) {
      throw new RuntimeWrappedException("Failed to create TibrvRvdTransport for bus " + busConfig.getName() + ".", e);
    }
    
    // The bus chunk size defaults to 0 when unset.
    int chunkSize = getValue(busConfig.getChunkSize(), 0);
    int replyTimeout = DEFAULT_REPLY_TIMEOUT;
    
    // endpoint / client
    // overrides bus configuration
    
    if (async) {
      EndpointConfig endpointConfig = config.getEndpointConfig();
      
      // Client or endpoint values override the bus values. For example, bus chunk size 1000 with
      // client chunk size 500 gives 500, and an unset reply timeout stays 40.
      if (endpointConfig.getChunkSize() != null) { chunkSize = endpointConfig.getChunkSize().intValue(); }
      if (endpointConfig.getReplyTimeout() != null) { replyTimeout = endpointConfig.getReplyTimeout().intValue(); }
    }
    else {
      ClientConfig clientConfig = config.getClientConfig();

      if (clientConfig.getChunkSize() != null) { chunkSize = clientConfig.getChunkSize().intValue(); }
      if (clientConfig.getReplyTimeout() != null) { replyTimeout = clientConfig.getReplyTimeout().intValue(); }
    }
    
    // The URI path becomes the subject, e.g. "/svc/A" gives "svc/A".
    String subjectName = pathToSubjectName(uri.getPath());
    TibrvCmTransport cmTransport;

    
    // client
    // overrides bus configuration
    CMConfig cmConfig = async ? config.getEndpointConfig().getCm() : config.getClientConfig().getCm();
    // Without a client or endpoint CM section, the bus CM transport is used, which may be null.
    if (cmConfig == null) { // use bus configuration
      cmConfig = busConfig.getCm();
      cmTransport = bus.cmTransport;
    }
    else { // use client/endpoint configuration
      // use cached CmTransport or create and add to cache
      synchronized (cmTransportCache) {
        cmTransport = (TibrvCmTransport) cmTransportCache.get(cmConfig);
        if (cmTransport == null) {
        
          try {
            cmTransport = createCMTransport(cmConfig, bus.rvdTransport);
          }
          catch (TibrvException e) {
            log.error("Failed to create CM transport " + cmConfig.getCorrespondentName() + 
                        " for message to subject " + subjectName + ": " + e.getMessage());
            throw new RuntimeWrappedException( "Failed to create listener for subject " + cmConfig.getCorrespondentName() 
                                          + " for message to subject " + subjectName, e);
          }
        
          cmTransportCache.put(cmConfig, cmTransport);
        }
      }
    }

    // if there is at least one FT endpoint listening to the subject, fault tolerant transport is used
    boolean ftTransport;
    FTConfig ftConfig = async ? config.getEndpointConfig().getFt() : config.getClientConfig().getFt();
    // The FT registry decides whether any forwarding FT service is active for this subject; if
    // not, the request is written to a NullOutputStream.
    ftTransport = ftRegistry.isActive(ftConfig, bus, contextData, subjectName);
    
    if (ftTransport) { // there is active forwarding FT service
      AddressingHeaders addr = (AddressingHeaders) properties.get("addressing.output");
      String messageID =  (addr == null) ? null : addr.messageID; 
      String relatesTo = (addr == null) ? null : addr.getRelatedMessageID( AddressingHeaders.Relationship.RESPONSE ); 

      String replyToSubject = null;
      // A reply subject is set only when a reply-to address exists and the call is not one-way.
      if (addr != null && addr.replyTo != null && !properties.containsKey("oneway.method")) {
        String replyTo = addr.replyTo.getAddress();

        String replyToPath;
        try {
          replyToPath = new Endpoint(replyTo).getPath();
        }
        catch (MalformedURLException e) {
          log.error("Can't parse endpoint: " + replyTo);
          throw new RuntimeException("Can't parse endpoint: " + replyTo);
        }
        // look beneath the covers and try to find the real subject name from rv url
        TibcoListener listener;
        synchronized (publishLock) {
          // The reply-to URL path is turned into a subject and looked up. A matching listener
          // supplies its real subject, such as a generated inbox; otherwise the reply subject
          // stays null.
          listener = (TibcoListener)listeners.get(pathToSubjectName(replyToPath));
        }
          
        if (listener != null) {
          replyToSubject = listener.realSubject;
        }
      }

      TibcoAdvisoryInputMessage response = null;
        
      // Delivery advisories can only be tracked through a CM transport, so without one there is no
      // response message.
      if (cmTransport != null) {
        response = new TibcoAdvisoryInputMessage(subjectName);             
      }
        
      // The stream receives everything it needs to split, send and track the request: subject,
      // bus, CM transport, timeout, chunk size, ids, reply subject, response and properties.
      TibcoOutputMessage request = new TibcoOutputMessage(new ChunkedOutputStreamOverTibco(subjectName,  
          bus,
          cmTransport,
          replyTimeout,
          chunkSize,
          messageID,
          relatesTo,
          replyToSubject,
          response,
          properties));
        
      return new TibcoConnection(request, response, uri, method);
    }
    else { // no active forwarding
      // With no active forwarding service the request body goes to a NullOutputStream and no
      // response is expected.
      return new TibcoConnection(new TibcoOutputMessage(new NullOutputStream(subjectName)), null, uri, method);
    }     
  }

  
  /**
   * Vetoes service endpoint removal.  
   */
  public void vetoableChange(PropertyChangeEvent evt) 
  throws PropertyVetoException { }

  
  // ..........................................................................
  
  /** 
   * Converts endpoint path to TIBCO subject name by removing the leading slash,
   * e.g. /services/TestService -> services/TestService. Patterns starting
   * with '*' are kept as they are.
   * 
   * Note: this conversion doesn't have to be reversible.
   */
  private String pathToSubjectName(String path) {
    // The paths "" and "/" cannot be mapped; the error is logged and null is returned.
    if (path.length() <= 1) {
      log.error("Can't convert endpoint " + path + " to TIBCO subject name.");
      return null;
    }
    else if (path.charAt(0) == '*') { // pattern given
      // A path starting with '*' is returned unchanged.
      return path;
    }
    else if (path.charAt(0) == '/') { // remove first slash
      return path.substring(1);
    }
    else {
      return path;
    }
  }

  // ..........................................................................
  
  /**
   * Registers all available endpoints listeners to TibcoRV transport.
   * 
   * This method is synchronized.
   */
  private void registerPublishedEndpoints() {
    // The whole scan runs under publishLock, so no registry event changes the listeners until
    // every endpoint is processed.
    synchronized (publishLock) {
      ServiceEndpoint[] endpoints = Registry.getServiceEndpoints();
      for (int i = 0; i < endpoints.length; i++) {
        try {
          // A failure for one endpoint is logged, and the remaining endpoints are still
          // registered.
          onPublish(endpoints[i]);
        }
        catch (PublishException e) {
          log.error("Error during initialization of TibcoRV transport for already published endpoints.", e);
        }
      }
    }
  }

  // ..........................................................................

  /** 
   * Set up TIBCO RV listener that refers to the service endpoint. 
   * This method is called when a web service endpoint is published.
   * 
   * This method is synchronized.
   */
  public void onPublish(ServiceEndpoint serviceEndpoint)
    throws PublishException {
    // The lock serializes publishing with onUnpublish, stop and the listener lookups in onMsg.
    synchronized(publishLock) {
      CachedTibcoRVConfig config;  
      try {
        // Type 1 endpoints take their configuration from the client stored in their context data
        // under "async.client"; all others use their own endpoint configuration.
        if ( ((ServiceEndpointImpl)serviceEndpoint).getType() == 1 ) {
          ServiceClient serviceClient = (ServiceClient)serviceEndpoint.getContext().getContextData().get("async.client");
          config = getCachedClientConfig(serviceClient);
        }
        else {
          config = getCachedEndpointConfig(serviceEndpoint);
        }
      }
      catch (ConfigException e) {
        throw new PublishException(e);
      }
      
      // This setups listener and create listener configuration record
      if (config != null) {
        setupListener(serviceEndpoint, config);
      }
    }
  }
  
  
  /**
   * Getter for endpoint configuration. Config is cached and is put to map of cached configurations.
   */
  private CachedTibcoRVConfig getCachedEndpointConfig(ServiceEndpoint serviceEndpoint)
    throws ConfigException {
    // search for cached config
    CachedTibcoRVConfig config = (CachedTibcoRVConfig) configs.get(serviceEndpoint);
   
    // configs is a synchronized WeakHashMap, so an entry disappears once its endpoint is no longer
    // referenced, and it is resolved again on the next lookup.
    if (config == null) {
      
      // get tibcoRV configuration from endpoint context
      TibcoRVConfig tibcoRVConfig = (TibcoRVConfig)
              serviceEndpoint.getConfigurable().narrow(TibcoRVConfig.class);
      // create config if it is not null
      
      if (tibcoRVConfig.getEndpointConfig() != null) {

        try {
          config = new CachedTibcoRVConfig(
                  tibcoRVConfig,
                  defaultConfig,
                  CachedTibcoRVConfig.ENDPOINT,
                  importedConfigDocuments);
        }
        catch (ConfigException e) {
          throw new ConfigException("Error resolving the TibcoRV configuration of the service publihed on endpoint: " 
                  + serviceEndpoint.getPath(), e);
        }
        
        // cache the result
        if (config != null) {
          // Cached under the endpoint object; onUnpublish removes it again.
          configs.put(serviceEndpoint, config);
        }
      }
    }

    return config;
  }

  // ..........................................................................

  private CachedTibcoRVConfig getCachedClientConfig(ServiceClient serviceClient)
    throws ConfigException {
    // search for cached config
    CachedTibcoRVConfig config = (CachedTibcoRVConfig) configs.get(serviceClient);
    
    // Cache miss: the client section is resolved against defaultConfig and the document set
    // gathered by load.
    if (config == null) {
      
      // get tibcoRV configuration from client
      TibcoRVConfig tibcoRVConfig = (TibcoRVConfig)
              serviceClient.getConfigurable().narrow(TibcoRVConfig.class);
      // create config if it is not null
      
      if (tibcoRVConfig.getClientConfig() != null) {

        try {
          config = new CachedTibcoRVConfig(
                  tibcoRVConfig,
                  defaultConfig,
                  CachedTibcoRVConfig.CLIENT,
                  importedConfigDocuments);
        }
        catch (ConfigException e) {
          String serviceURL = "<unknown>";
          try {
            // Used only to name the client in the error; a lookup failure leaves "<unknown>".
            serviceURL = serviceClient.getServiceURL();
          }
          catch (LookupException ignore) { }
                  
          throw new ConfigException("Error resolving the TibcoRV configuration of the client of service "
                  + serviceURL, e);
        }
        
        // cache the result
        if (config != null) {
          // Cached under the client object; the WeakHashMap drops it once the client is
          // unreferenced.
          configs.put(serviceClient, config);
        }
      }
    }

    return config;
  }

  // ...........................................................................................................

  private void setupListener(ServiceEndpoint serviceEndpoint, CachedTibcoRVConfig config) throws PublishException {
    // Runs under publishLock via onPublish. It creates the listener record, binds it to its
    // subject on the right queue and transport, and registers it in the listeners map and, when
    // configured, with the FT registry.
    String path = serviceEndpoint.getPath();
    
    BusConfig busConfig = config.getBusConfig();
    Bus bus = null;
    try {
      // The bus is shared with every other listener and client that names the same bus.
      bus = getBus(busConfig);
    }
    catch (TibrvException e) {
      throw new PublishException("Failed to create TibrvRvdTransport for bus " + busConfig.getName() + ".", e);
    }
    
    TibcoListener listener = new TibcoListener();
    listener.path = path;
    listener.endpointContextData = serviceEndpoint.getContext().getContextData();
    boolean asyncCallback = ( ((ServiceEndpointImpl)serviceEndpoint).getType() == 1 );
    listener.isAsyncCallback = asyncCallback;

    // An async callback listens on the inbox named in the client configuration, or on a new inbox
    // generated by the bus's rvd transport.
    if (asyncCallback) {
      try {
        // use client's configured inbox or
        // create unique inbox name for listening
        String inboxName = config.getClientConfig().getInboxName();
        if (inboxName == null) {
          inboxName = bus.rvdTransport.createInbox();
        }
        listener.realSubject = inboxName;
        listener.replyTimeout = getValue(config.getClientConfig().getReplyTimeout(), DEFAULT_REPLY_TIMEOUT);
      }
      catch (TibrvException e) {
        log.error("Unable to create an INBOX for incomming messages: " + e.getMessage());
        throw new RuntimeWrappedException("Unable to create an INBOX for incomming messages.", e);
      }
          
    }
    else {
      String subjectName = config.getEndpointConfig().getSubject();
      listener.realSubject = subjectName;
      // An ordinary endpoint listens on its configured subject, with the reply timeout defaulting
      // to 40.
      listener.replyTimeout = getValue(config.getEndpointConfig().getReplyTimeout(), DEFAULT_REPLY_TIMEOUT);
    }
    
    // The subject entry is stored before the Tibrv listener exists, so the first message onMsg
    // receives already finds its holder.
    listeners.put(listener.realSubject, listener); // binding on subject

    // Async callback endpoints get a RoutingInterceptor inserted at position 3 of their
    // interceptor chain.
    if (asyncCallback) {
      // async callback messages need routing by the RoutingInterceptor
      serviceEndpoint.getInterceptors().insert(new RoutingInterceptor(), 3);
    }
    
    Object cmTransportObject = null;
    // Defaults to the shared queue; a DQ configuration replaces it with a queue and dispatcher
    // owned by the listener.
    TibrvQueue myQueue = messageQueue;
    if (!asyncCallback) {
      // create DQ transport if there is DQ configuration 
      DQConfig dqConfig = config.getEndpointConfig().getDq();
      if (dqConfig != null) {
        try {
          String correspondentName = dqConfig.getCorrespondentName();
          // Unset DQ values default to worker weight 1, worker tasks 1, scheduler weight 1,
          // heartbeat 1.0 and activation 3.5.
          int workerWeight = getValue(dqConfig.getWorkerWeight(), 1);
          int workerTasks = getValue(dqConfig.getWorkerTasks(), 1);
          int schedulerWeight = getValue(dqConfig.getSchedulerWeight(), 1);
          double schedulerHeartbeat = getValue(dqConfig.getSchedulerHeartbeat(), 1d);
          double schedulerActivation = getValue(dqConfig.getSchedulerActivation(), 3.5d);

          // The DQ transport becomes the transport the CM listener binds to, and the listener
          // record owns it for destroy.
          cmTransportObject = listener.cmQueueTransport = new TibrvCmQueueTransport(bus.rvdTransport, correspondentName,
              workerWeight, workerTasks, schedulerWeight,
              schedulerHeartbeat, schedulerActivation);

          // create queue and dispatcher
          myQueue = listener.cmQueue = new TibrvQueue();
          listener.dispatcher = new TibrvDispatcher(myQueue);
        }
        catch (TibrvException e) {
          log.error("Failed to create DQ transport " + dqConfig.getCorrespondentName() + " for subject " + listener.realSubject + ": " + e.getMessage());
          throw new RuntimeWrappedException("Failed to create DQ transport " + dqConfig.getCorrespondentName() + " for subject " + listener.realSubject, e);
        }
      }
    }

    try {
      // bind with cm transport or with rvd transport
      CMConfig cmConfig = asyncCallback ? config.getClientConfig().getCm() : config.getEndpointConfig().getCm();
        
      // Without its own CM section, the listener uses the bus CM configuration and transport,
      // unless a DQ transport is already chosen.
      if (cmConfig == null) { // no CM configuration specific for endpoint or client
                              //use the default (bus) configuration
        cmConfig = busConfig.getCm();
        if (cmTransportObject == null) {
          cmTransportObject = bus.cmTransport;
        }
      }
      else { // CM configuration specific for endpoint or client			
        
        // The cache is consulted only when no DQ transport was chosen; a DQ transport is owned by
        // the listener and is not cached.
        synchronized (cmTransportCache) {
          // DQ transport is already set
          if (cmTransportObject == null) {
            // search in cache
            cmTransportObject = cmTransportCache.get(cmConfig);
          }

          // if not found in cache, create transport and put to cache
          if (cmTransportObject == null) {
            // A new CM transport is cached under its configuration, so later listeners and clients
            // with an equal key reuse it.
            cmTransportObject = createCMTransport(cmConfig, bus.rvdTransport);
            cmTransportCache.put(cmConfig, cmTransportObject);
          }
        }

      }
      
      // A non-null CM configuration binds a certified listener to the chosen transport on myQueue,
      // with onMsg as callback.
      if (cmConfig != null) {
        // CM transport
        listener.cmListener = new TibrvCmListener(myQueue, 
                                                  this, 
                                                  (TibrvCmTransport)cmTransportObject, 
                                                  listener.realSubject, 
                                                  null);

        // Explicit confirmation leaves every confirmation to onMsg or to the handler's
        // confirmation object.
        listener.cmListener.setExplicitConfirm();

        // declare anticipated listeners
        CMConfig.AnticipatedListenerConfig[] anticipatedListenerConfigs = cmConfig.getAnticipatedListeners();
        // Anticipated listeners from the CM configuration are declared on the transport by name
        // and subject.
        if (anticipatedListenerConfigs != null) {
          for (int i = 0; i < anticipatedListenerConfigs.length; i++) {
            String name = anticipatedListenerConfigs[i].getName();
            String subject = anticipatedListenerConfigs[i].getSubject();
            ((TibrvCmTransport)cmTransportObject).addListener(name,subject);
          }
        }
      }
      else {
        // rvd transport
        listener.rvListener = new TibrvListener(messageQueue, this, bus.rvdTransport, listener.realSubject, null);
      }
    }
    catch (TibrvException e) {
      log.error("Failed to create listener for subject " + listener.realSubject + ": " + e.getMessage());
      // A listener failure is thrown as a runtime exception, not as a PublishException.
      throw new RuntimeWrappedException("Failed to create listener for subject " + listener.realSubject, e);
    }

    // Are there endpoints that want to be serviced as forwarding FT?
    FTConfig ftConfig = asyncCallback ? config.getClientConfig().getFt() : config.getEndpointConfig().getFt();
    if (ftConfig != null) { 
      // The key returned by the registry is kept so that destroy can unregister exactly this
      // registration.
      listener.ftRegistryKey = ftRegistry.register(ftConfig, bus, listener.endpointContextData, listener.realSubject);
    }

    // The path entry is added last; onUnpublish looks the listener up by this key first.
    listeners.put(path, listener); // binding on servicePath
  }


  /**
   * Buses are keyed by name only, so a later configuration with the same name but other settings
   * receives the bus created first.
   */
  private Bus getBus(BusConfig busConfig) throws TibrvException {
    String busName = busConfig.getName();
    synchronized (buses) {
      Bus bus = (Bus) buses.get(busName);
      if (bus == null) {
        // Creation happens inside the lock, so concurrent callers naming the same bus share one
        // instance.
        bus = new Bus(busConfig, log);
        buses.put(busName, bus);
      }
    
      return bus;
    }
  }
  
  
  /**
   * Get value of given Integer or return zero if it is null.
   * @param i nullable Integer
   * @return value of given Integer or 0 if given Integer is null.
   */
  private static final int getValue(Integer i) {
    return (i == null) ? 0 : i.intValue();
  }
  
  /**
   * Returns defaultValue for a null Integer, e.g. null with 40 gives 40.
   */
  private static final int getValue(Integer i, int defaultValue) {
    return (i == null) ? defaultValue : i.intValue();
  }
  
  /**
   * Widens a Float to double, or returns defaultValue for null, e.g. null with 3.5 gives 3.5.
   */
  private static final double getValue(Float f, double defaultValue) {
    return (f == null) ? defaultValue : f.doubleValue();
  }
  
  
  // ..........................................................................

  /** 
   * Tear down the TIBCO RV listeners that refer to given endpoint.
   * 
   * This method is synchronized.
   * 
   */
  public void onUnpublish(ServiceEndpoint serviceEndpoint) 
    throws PublishException {
    // Endpoints that were not published through this transport have no path entry and return at
    // once.
    TibcoListener listener;
    synchronized (publishLock) {
      listener = (TibcoListener) listeners.remove(serviceEndpoint.getPath());
      
      if (listener == null) { // not TIBCO/RV service
        return;
      }
      else { // TIBCO/RV service -> delete the stems
        // The subject entry of the same listener is removed too, and its cached configuration is
        // dropped.
        listener = (TibcoListener) listeners.remove(listener.realSubject);
        configs.remove(serviceEndpoint);
      }
    }
    
    // release real resources outside synchronization block
    listener.destroy(ftRegistry);
  }
  
  /**
   * Per-endpoint record; one instance is stored under both its path and its real subject.
   * Depending on configuration, exactly one of rvListener and cmListener is set.
   */
  private class TibcoListener {
    public String path;       // URI path
    public String realSubject;
    public TibrvListener rvListener;
    public TibrvCmListener cmListener;
    public int replyTimeout;
    Map endpointContextData;
    public boolean isAsyncCallback;
    public Object ftRegistryKey;
    
    TibrvCmQueueTransport cmQueueTransport; // reliable transport listen to messages thru.
    TibrvQueue cmQueue;           // if DQ configuration is used, listener doesn't get messages directly
    TibrvDispatcher dispatcher;   // from transport, to receive messages these throut queue must be created 
                                  // and dispatched.
    
    public void destroy(FTRegistry ftRegistry) {
      // Listeners are destroyed before the dispatcher and queue they use, and the DQ transport
      // goes last; the FT registration is removed when one exists.
      if (cmListener != null) { cmListener.destroy(); }
      if (rvListener != null) { rvListener.destroy(); }
      if (dispatcher != null) { dispatcher.destroy(); }
      if (cmQueue != null) {cmQueue.destroy();}
      if (cmQueueTransport != null) { cmQueueTransport.destroy(); }
      if (ftRegistryKey != null) { ftRegistry.unregister(ftRegistryKey); }
    }
    
    public String toString() {
        return "TibcoListenerHolder[ " + path + ", " + realSubject + ", " + rvListener + ", " + cmListener + "]";
    }
  } 


  /**
   * Receives the delivery advisories of one bus and matches them, through sequence numbers, to the
   * chunks sent on each subject. This class only reads subjectsToHolders, so a subject's holder
   * must be present before its advisories arrive; otherwise they are logged and dropped.
   */
  class SentChunksRegistry implements TibrvMsgCallback {

    public HashMap subjectsToHolders = new HashMap();

    class MapsHolder {
      /**
       * eachChunkRegistry maps each sent chunk's sequence to its message id, lastChunksRegistry
       * maps the sequence of a last chunk to the advisory message to notify, and
       * failedMsgIdsRegistry maps a message id to the sequence of its first failed chunk.
       */
      public HashMap eachChunkRegistry = new HashMap();
      public HashMap lastChunksRegistry = new HashMap();
      private HashMap failedMsgIdsRegistry = new HashMap();
    }

    public SentChunksRegistry.MapsHolder getNewMapsHolder() {
      return new SentChunksRegistry.MapsHolder();
    }

        /**
         * Called on the bus advisory dispatcher. It takes the subject's holder under the
         * subjectsToHolders lock and then handles completed and failed advisories. An outcome is
         * reported only when the last chunk of a message is acknowledged.
         */
        public void onMsg(TibrvListener listener, TibrvMsg msg) { 
            try {
                if (incomingTrafficLog != null) {
                    try {
                        byte[] bodyBytes = (byte[])msg.get(TIBCO_BODY);
                        if (bodyBytes != null) {
                            incomingTrafficLog.debug(msg + " body=[" + new String(bodyBytes) + ']');
                        }
                    }
                    catch (TibrvException e) {
                        incomingTrafficLog.debug(msg + " body=[couldn't get the body: "
                                                     + e.getMessage() + "]");
                    }
                }
                
                // An advisory without a subject field is ignored.
                String subject = (String)msg.get("subject");
                if (subject == null) return;
                HashMap eachChunkRegistry, lastChunksRegistry, failedIdsRegistry;
                synchronized (subjectsToHolders) {
                    SentChunksRegistry.MapsHolder holder = (SentChunksRegistry.MapsHolder) subjectsToHolders.get(subject);
                    if (holder == null) {
                      log.warn("Something is wrong, map of subjects doesn't contain subject: " + subject);
                      return;
                    }
                    
                    eachChunkRegistry = holder.eachChunkRegistry;
                    lastChunksRegistry = holder.lastChunksRegistry;
                    failedIdsRegistry = holder.failedMsgIdsRegistry;
                }
                
                // A completed chunk is removed from eachChunkRegistry. When it was the last chunk,
                // the message is reported failed if any earlier chunk failed, otherwise complete.
                // For example, with chunks 5, 6 and 7 of id X, where 6 failed, completion of 7
                // reports X as failed.
                if (((String)msg.get("ADV_NAME")).regionMatches(0, DELIVERY_COMPLETE_ADVISORY, 0, DELIVERY_COMPLETE_ADVISORY.length())) {
                    Long seqno = new Long(msg.getAsLong("seqno", 0));
                    String id;
                    synchronized (eachChunkRegistry) {
                        id = (String) eachChunkRegistry.remove(seqno);
                    }

                    // is this message id (---chunks) on this subject
                    if (id != null) {
                        // do some actions if this was chunk that should be checked.....
                        if (lastChunksRegistry.containsKey(seqno)) {
                            TibcoAdvisoryInputMessage advisoryInputMessage = (TibcoAdvisoryInputMessage) lastChunksRegistry.remove(seqno);
                            // The failure entry is cleared when it is reported, so the id leaves
                            // no state behind.
                            if (failedIdsRegistry.containsKey(id)) { // report failed, release response proxy with exception
                                failedIdsRegistry.remove(id);
                                if (advisoryInputMessage != null) {
                                    advisoryInputMessage.onDeliveryFailed();
                                }
                                else {
                                    log.error("Message delivery failed but fault could not be delivered! "
                                                + "(advisory: " 
                                                + (String)msg.get("ADV_NAME") 
                                                + ", seqno: " 
                                                + msg.getAsLong("seqno", 0) 
                                                + ")");
                                }
                            }
                            else { // report confirmed, release response proxy
                                if (advisoryInputMessage != null) {
                                    advisoryInputMessage.onDeliveryComplete();
                                }
                                else {
                                    log.error("Message delivery succeed but ACK could not be delivered! "
                                                + "(advisory: " 
                                                + (String)msg.get("ADV_NAME") 
                                                + ", seqno: " 
                                                + msg.getAsLong("seqno", 0) 
                                                + ")");
                                }
                            }
                        }
                    }
                    else {
                        // error in communication, shouldn't happen
                        log.warn("Something is wrong because I received DELIVERY.COMPLETE message "
                                    + "for chunk that probably wasn't send (or this advisory is "
                                    + "duplicate of some previous one).");
                    }
                }
                else if (((String)msg.get("ADV_NAME")).regionMatches(0, DELIVERY_FAILED_ADVISORY, 0, DELIVERY_FAILED_ADVISORY.length())) {
                    // A failed chunk records its message id once, keeping the first failing
                    // sequence. When it is the last chunk, failure is reported at once.
                    Long seqno = new Long(msg.getAsLong("seqno", 0));
                    String id;
                    synchronized (eachChunkRegistry) {
                        id = (String) eachChunkRegistry.remove(seqno);
                    }
                    
                    // is this msg id (---chunks) on this subject
                    if (id != null) {
                        if (!failedIdsRegistry.containsKey(id)) {
                            failedIdsRegistry.put(id, seqno);
                        }
                        // do some actions if this was chunk that should be checked
                        if (lastChunksRegistry.containsKey(seqno)) { 
                            TibcoAdvisoryInputMessage advisoryInputMessage = (TibcoAdvisoryInputMessage) lastChunksRegistry.remove(seqno);
                              
                            // report failed AND release response proxy here
                            failedIdsRegistry.remove(id);
                            if (advisoryInputMessage != null) {
                                advisoryInputMessage.onDeliveryFailed();
                            }
                            else {
                                log.error("Message delivery failed but fault could not be delivered! "
                                            + "(advisory: " 
                                            + (String)msg.get("ADV_NAME") 
                                            + ", seqno: " 
                                            + msg.getAsLong("seqno", 0) 
                                            + ")");
                            }
                          }
                    }
                    else {
                        // error in communication, shouldn't happen
                        log.warn("Something is wrong because I received DELIVERY.FAILED message "
                                    + "for chunk that probably wasn't send (or this advisory is "
                                    + "duplicate of some previous one).");
                    }
                }
            }
            catch (TibrvException e) {
                // A field read failure in an advisory is logged and rethrown wrapped.
                log.error("Problem with TibcoRV notification message: " + e.getMessage());
                throw new RuntimeWrappedException("Problem with TibcoRV notification message.", e);
            }
        }

  }
  
  
  // TibcoConnectionHolder class ---------------------------------------
  static class TibcoConnectionHolder {
    /**
     * Bundles what a pool worker needs to run one incoming request: the connection, the handler,
     * and the call context data built in onMsg.
     */
    public ServerConnection connection;
    public ConnectionHandler handler;
    public Map callContextData;
    
    public TibcoConnectionHolder(ServerConnection connection, ConnectionHandler handler, Map callContextData) {
      this.connection = connection;
      this.handler = handler;
      this.callContextData = callContextData;
    }
  }
  
  // MessageInProgress class -------------------------------------------
  private static class MessageInProgress {
    /**
     * Stream that later chunks are appended to, plus the confirmation object of the first chunk,
     * which is null when confirmation is automatic.
     */
    ChunkedInputStreamOverTibco inputStream;
    ExplicitCMConfirmationImpl explicitConfirmation;
    
    public MessageInProgress(ChunkedInputStreamOverTibco inputStream, ExplicitCMConfirmationImpl explicitConfirmation) {
      this.inputStream = inputStream;
      this.explicitConfirmation = explicitConfirmation;
    }
  }
}
