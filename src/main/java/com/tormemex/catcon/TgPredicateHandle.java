package com.tormemex.catcon;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The handle to a Tormemex predicates server.
 * 
 * The following code snippet demonstrates how to instantiate a predicates
 * handle and configure the servers it connects to:
 * <pre>
 * TgPredicateHandle h = new TgPredicateHandle();
 * try {
 *      h.setConfig("<CATCON SERVER HOST 1>:<PORT 1>;<CATCON SERVER HOST N>:<PORT N>", true, 20000);
 *      h.addServer(<CATCON SERVER HOST>, <CATCON SERVER PORT>);
 * 
 * } catch(Exception ex) {
 *      // Deal with exception
 * }
 * </pre>
 *
 * The configured servers are tried in turn when a connection is opened.
 * Unless <code>setKeepConnection(true)</code> has been called, the
 * connection is closed again after each request.
 * 
 */

public class TgPredicateHandle {

    private static final int STATUS_OK = 1;
    private static final int STATUS_READY = 2;
    private static final int STATUS_ERROR = 3;

    private boolean keepConnection;
    private int timeOut;
    private int nbServers;
    private int currentServer;
    private Vector serverHosts;
    private Vector serverPorts;
    private Socket skt;
    private BufferedReader in;
    private PrintStream out;

    // protocol stuff
    private String[] projectNames;
    private int currentProject;
    private int verMajor = 3;
    private int verMinor = 0;
    private String errorMsg = null;


    /**
     * Creates a new instance of this object with default configuration.
     * The default configuration is as follows:
     *
     * <ul>
     * <li><code>keepConnection</code>=false</li>
     * <li><code>timeOut</code>=20000</li>
     * <li>no servers</li>
     * <li><code>projectNames</code>=null</li>
     * </ul>
     *
     * Call <code>setConfig(...)</code> and
     * <code>setKeepConnection(...)</code> to modify this
     * configuration.
     */

    public TgPredicateHandle() {
        keepConnection = false;
        timeOut = 20000;
        nbServers = 0;
        currentServer = -1;
        serverHosts = new Vector();
        serverPorts = new Vector();

        //TODO: Test if redondant with serverHosts and serverPorts
        skt = null;

        projectNames = null;
        currentProject = -1;
    }

    
    /**
     * Automatically close connection and disconnect from the predicates
     * server when this object is garbage collected.
     * 
     * @throws Throwable
     */

    protected void finalize ()
    throws Throwable {
        this.closeConnection();
    }

    /**
     * Specify the predicate handle configuration. For a list of valid configurations,
     * see <code>setConfig(String, boolean, int)</code>.
     *
     * @param config
     * 			   the name of the configuration being set
     * 
     * @param value
     * 			   the value of this configuration
     * 
     * @throws Exception
     *             if the specified configuration is not implemented
     */
    
    public void setConfig (String config, String value)
    throws Exception
    {
        throw new TgPredicateException ("setConfig() not implemented");
    }

    /**
     * Specify the predicate handle configuration. The clientConfigString parameter
     * is a list of Catcon servers this client can access. Each server must be in the
     * form host:port. If you specify multiple servers, use a ";" delimiter.
     * For example, to use two servers, you would enter the following:
     * <pre>
     * setConfig ("203.0.113.20:181;203.0.113.21:181", false, 20000);
     * </pre>
     * Entries without a ':' are ignored.
     * The <i>keepConnection</i> parameter specifies whether the connection to the
     * server is kept open between requests or closed after each request.
     * The <i>timeOut</i> parameter indicates how many milliseconds this
     * handle will wait for a response from the server before giving up. A <i>timeOut</i>
     * value of 0 means wait indefinitely.
     *
     *
     * @param clientConfigString
     *             the list of server(s) this client can access
     * @param keepConnection
     *             whether the connection is kept open or not
     * @param timeOut
     *             time in miliseconds the client will wait for a server response
     * @throws Exception
     *             if problem parsing <i>clientConfigString</i> parameter
     */

    public void setConfig (String clientConfigString, boolean keepConnection, int timeOut)
    throws Exception
    {
        // Empty tokens are dropped, so "a:181;;b:181" gives two entries and a string of only ';'
        // gives none, which the next check rejects.
        String[] servers = split(clientConfigString, ";");

        if (servers == null || servers.length <= 0) {
            throw new TgPredicateException ("Error parsing clientConfigString");
        }

        for (int i = 0; i < servers.length; i++) {
            String server = servers[i];
            int j=server.indexOf(':');
            // j > 0 skips entries with no ':' or an empty host. The port is everything after the
            // first ':', so "h:181" gives host "h" and port 181, while "h:181:x" throws
            // NumberFormatException; servers parsed before that entry stay registered and the
            // keep-connection and timeout values are not applied.
            if (j > 0)
              addServer(server.substring(0,j),Integer.parseInt(server.substring(j+1)));
        }

        // Applied only after every entry has parsed. The timeout reaches a socket only when it is
        // opened, so an already open connection keeps its old value.
        setKeepConnection (keepConnection);
        setTimeout (timeOut);
    }

    /**
     * Adds a Catcon predicate server to this predicates handle. The
     * specified hostname and port are stored and used when a connection
     * is opened.
     *
     * @param host
     * 			   the server's hostname
     * @param port
     * 			   the server's port
     */

    public void addServer (String host, int port) {
        serverHosts.add (host);
        serverPorts.add (new Integer (port));
        // Must stay equal to the size of both vectors; it is the modulus in updateCurrentServer.
        // Duplicates are not checked, so a server added twice is tried twice per round.
        nbServers++;
    }

   /**
     * When set to true, the connection to the server is kept open between
     * requests instead of being closed after each request. The default
     * value of this switch is false.
     * @param keepConnection
     *            whether to keep the connection or not.
     */


    public void setKeepConnection (boolean keepConnection) {
        // Switching to false does not close an open connection; that happens at the end of the
        // next request.
        this.keepConnection = keepConnection;
    }

    /**
     * Set the timeout in milliseconds beyond which reads from the server
     * should time out.
     *
     * @param timeOut
     *            this predicate handle's timeout
     */

    public void setTimeout (int timeOut) {
        this.timeOut = timeOut;
    }

    /**
     * Closes connection and disconnects from the predicates server.
     *
     * @throws Exception if there is a problem closing the I/O streams or socket
     */

    public void closeConnection ()
    throws Exception
    {
        if (null != in)
          in.close ();

        if (null != out)
          out.close ();

        if (null != skt)
          skt.close ();

        in = null;
        // Nulling the fields makes softOpenSocketConnection reconnect instead of reusing a closed
        // socket.
        out = null;
        skt = null;
    }

    /**
     * Get the number of predicate projects loaded on the server, as read
     * when the connection was first opened.
     * @return the number of predicate projects known to this predicate handle
     */
    public int nbPredicates() {
        // Stays 0 before the first connection and against servers below 3.8, where no names are
        // loaded.
        if (null == projectNames) return 0;
        return projectNames.length;
    }

    /**
     * Get an individual predicate project name known to this predicate handle.
     * The list of names can be retrieved at any time by calling
     * <code>getAllProjectsList()</code>
     * @param	index the index of the project name
     * @return	the project name at the specified index, or null if no names are loaded
     * @exception	Exception if the index is invalid
     */
    public String getStrPredicates(int index) throws Exception {

        if (null == projectNames) return null;
        // An index outside 0..nbPredicates()-1 throws ArrayIndexOutOfBoundsException.
        return projectNames[index];
    }

    /**
     * Get a list of predicates loaded on the server the specified handle connects to.
     * @return a list of predicate files loaded on the specified server
     * @exception	Exception on any communication error (for example, timeout)
     */
    public String[] getAllProjectsList() throws TgPredicateException, IOException, Exception {

        // Opening is what loads the names, and only the first successful connection of this handle
        // loads them, so later calls return the same cached array, also after reloadAllProjects.
        // The array itself is returned, so changes by the caller affect later project lookups.
        this.softOpenSocketConnection();
        this.softCloseSocketConnection();

        return projectNames;

    }

    /**
     * Sends one LOOKUP_TERM_CLASSIFIER command and returns the first reply line only, or null if
     * the server closed the stream. The term goes out unchanged on a single line, so it must not
     * contain a newline. With no servers configured this returns "" rather than throwing.
     */
    public String lookupTermRecord (String term) throws Exception {

      if (0 < nbServers)
      {
        this.softOpenSocketConnection();
        try {

          StringBuffer request = new StringBuffer();
          request.append("LOOKUP_TERM_CLASSIFIER ");
          request.append(term);
          request.append("\n");
          print(request.toString());
          return readLine();

        } catch (Exception ex) {

          throw (ex);

        } finally {
          this.softCloseSocketConnection();
        }

      }
      return "";
    }

    /**
     * This function returns facts contained in the document using the format/projects
     * specified in the <code>TgPredicateInput</code>.
     * 
     * NOTE: This method is only supported when the version of the
     * predicates server is version 3.8 or above
     * 
     * @param input
     * 	       txt to be processed
     * @return The list of facts contained in the txt
     * @throws Exception if a communication (for example, timeout) or protocol error (for example, Project invalid) occurs
     */

    public TgPredicateResult extractPredicates (TgPredicateInput input)
    throws Exception
    {
    	int i = 0;

    	if (0 < nbServers)
    	{
    		this.softOpenSocketConnection();
    		try {

    			// Checked after opening because the version is only known once the banner has been
    			// read.
    			if (verMajor < 3 || (verMajor == 3 && verMinor < 8))
    				throw new TgPredicateException ("The extractPredicates method is only supported on version 3.8 or higher of Catcon Server.");

    			StringBuffer request = new StringBuffer();

    			// send the format of the document
    			request.append("SET_DOCUMENT_FORMAT ");
    			request.append(input.mFormat);
    			request.append("\n");

    			// send the encoding of the document
    			request.append("SET_DOCUMENT_ENCODING UTF-8\n");

    			if (input.mDocName != null) {
    				request.append("SET_DOCUMENT_NAME ");
    				request.append(input.mDocName);
    				request.append("\n");
    			}

    			// Convert the text of the TgPredicateInput into a byte array
    			// Note: number of bytes != input.mText.length()
    			// The server is told the byte count, not the character count: "café" is 4
    			// characters but 5 UTF-8 bytes. Offsets in the reply refer to these bytes.
    			byte[] textBytes = input.mText.getBytes ("UTF-8");
    			request.append("DOCUMENT$ ");
    			request.append(textBytes.length);
    			request.append("\n");

    			// print the request and text of the document
    			print(request.toString());
    			// The raw bytes follow the header with no terminator; the server reads exactly the
    			// announced count. PrintStream does not throw on write errors, so a failed send
    			// shows up only as a failed or timed-out read.
    			out.write (textBytes, 0, textBytes.length);

    			// if project list == null, then use the server's current predicates project
    			String[] projects = input.getProjectList();		// contains the list of projects to return
    			if ( projects == null || projects.length == 0) {
    				projects = new String[1];
    				// With no project given, the server's current project is used; its index was
    				// read as 1-based together with the names.
    				projects[0] = projectNames[currentProject-1];
    			}

    			// Create a TgPredicateResult
    			TgPredicateResult predicatesRes = new TgPredicateResult(projects, textBytes, (String) serverHosts.get(currentServer),(Integer) serverPorts.get(currentServer));

    			// for each project
    			for (i=0; i < projects.length; i++) {
    				String projectName = projects[i];

    				// projectIndex is 1-based to match the server's numbering, and the first
    				// matching name wins. Names are checked against the list cached at the first
    				// connection.
    				int j=0; int projectIndex = -1;
    				// ensure the specified project is actually loaded on the server
    				for (j=0;j<projectNames.length; j++)
    					if (projectName.equals (projectNames[j])) { projectIndex = j+1; break; }

    				if (projectIndex < 0)
    					throw new TgPredicateException ("The project \"" + projectName + "\" is not loaded on the server");

    				// set the current project on the predicates object
    				predicatesRes.setCurrentProject(projectName);

    				// The document was sent once above; each project only selects itself and
    				// extracts again on the same document, so facts from all projects end up in
    				// one result.
    				print("SET_PREDICATES_PROJECT " + projectIndex + "\n");
    				extract_predicates(predicatesRes);

    			}// End for each project

					return predicatesRes;

    		} catch (Exception ex) {

    			throw (ex);

    		} finally {
    			this.softCloseSocketConnection();
    		}
    	}
    	// Reached only when no servers are configured.
    	throw new TgPredicateException ("failover failed");
    }

    /**
     * Reads one EXTRACT_PREDICATES reply. Expected per fact: FACT:, POSITION:, PREDICATE: with
     * continuation lines up to MATCH:, match lines up to ARGS: n, n groups of ARG:/TYPE:/PHRASE:,
     * then END_ARGS and END_FACT. Any other line where a tag is required throws.
     */
    private void extract_predicates (TgPredicateResult predicatesRes)
    throws Exception
    {
    	print("EXTRACT_PREDICATES\n");

    	// Fetch predicates and affect them to the predicatesRes
    	int i=0, j=0, nbFacts, nbArgs, wordStart, wordEnd;
    	int charStart, charEnd;
    	String line, predicate, match;
    	String[] sArgs;
    	String[] coords;

    	String response = readLine ();
    	if (! response.startsWith (ATTR_NB_FACTS_RESP))
    		throw new TgPredicateException ("Malformed protocol response");

    	// "NB_FACTS: 0" reads no facts and goes straight to the error check.
    	nbFacts = Integer.parseInt (response.substring (ATTR_NB_FACTS_RESP.length()));
    	// For each fact
    	for (i=0; i<nbFacts; i++) {

    		// "FACT: "
    		response = readLine();
    		if (! response.startsWith (ATTR_FACT_RESP))
    			throw new TgPredicateException ("Malformed protocol response");

    		// "POSITION: {wordStart}-{wordEnd}-{charStart}-{charEnd}"
    		line = readLine();
    		if (! line.startsWith (ATTR_POSITION_RESP))
    			throw new TgPredicateException ("Malformed protocol response");

    		// Parse out the offsets
    		coords = line.substring (ATTR_POSITION_RESP.length()).split ("-");
    		// "POSITION: 2-5-10-25" gives words 2 to 5 and UTF-8 bytes 10 to 25. Splitting on '-'
    		// means no field can carry a sign, and fewer than four fields throws
    		// ArrayIndexOutOfBoundsException.
    		wordStart = Integer.parseInt (coords[0]);
    		wordEnd = Integer.parseInt (coords[1]);
    		charStart = Integer.parseInt (coords[2]);
    		charEnd = Integer.parseInt (coords[3]);

    		// Read predicate
    		line = readLine();
    		if (! line.startsWith (ATTR_PREDICATE_RESP))
    			throw new TgPredicateException ("Malformed protocol response");

    		predicate = line.substring (ATTR_PREDICATE_RESP.length());
    		line = readLine();
    		// Continuation lines are joined with "\n". If the stream ends first, readLine returns
    		// null and startsWith throws NullPointerException.
    		while (!line.startsWith (ATTR_MATCH_RESP)) {
    			predicate += "\n" + line;
    			line = readLine();
    		}
    		match = line.substring (ATTR_MATCH_RESP.length());

    		// Read match
    		line = readLine();
    		while (!line.startsWith (ATTR_ARGS_RESP)) {
    			match += "\n" + line;
    			line = readLine();
    		}
    		nbArgs =  Integer.parseInt (line.substring (ATTR_ARGS_RESP.length()));
    		// Type and phrase are interleaved: with "ARGS: 2" the array is [type0, phrase0, type1,
    		// phrase1].
    		sArgs = new String[2*nbArgs];
    		for (j=0; j<2*nbArgs; j=j+2) {

    			// Read "ARG: "
    			line = readLine();
    			if (! line.startsWith (ATTR_ARG_RESP))
    				throw new TgPredicateException ("Malformed protocol response");

    			// Read "TYPE: "
    			line = readLine();
    			if (! line.startsWith (ATTR_TYPE_RESP))
    				throw new TgPredicateException ("Malformed protocol response");
    			sArgs[j] = line.substring (ATTR_TYPE_RESP.length());

    			// Read "PHRASE: "
    			line = readLine();
    			if (! line.startsWith (ATTR_PHRASE_RESP))
    				throw new TgPredicateException ("Malformed protocol response");
    			sArgs[j+1] = line.substring (ATTR_PHRASE_RESP.length());
    		}
    		// The fact is stored before its END_ARGS and END_FACT lines are checked; a malformed
    		// trailer still throws.
    		predicatesRes.addFact (predicate, match, charStart, charEnd, wordStart, wordEnd, sArgs);

    		// Read "END_ARGS"
    		line = readLine();
    		if (! line.startsWith (ATTR_END_ARGS_RESP))
    			throw new TgPredicateException ("Malformed protocol response");

    		// Read "END_FACT"
    		line = readLine();
    		if (! line.startsWith (ATTR_END_FACT_RESP))
    			throw new TgPredicateException ("Malformed protocol response");
    	}
    	// Servers from 3.5 on are asked for errors after the facts; any reported error turns the
    	// whole call into an exception, so the parsed facts are not returned.
    	if (getErrorMessageFromServer())
    		throw new TgCatConServerErrorException(getLatestErrorMessage());
    }

    public String textProcess(TgPredicateInput input)
    throws Exception
    {
    	return null;
    }

    /**
     * Returns the major protocol version of the server. Opens (and,
     * unless the connection is kept, closes) a connection first;
     * connection errors are printed and the last known version is returned.
     */

    public int getProtocolVersionMajor() {

    	try {
    		this.softOpenSocketConnection();
    		this.softCloseSocketConnection();
    	} catch (Exception ex) {
    		// Connection failures are only printed; the value returned is then the last one read
    		// from a banner, or 3.0 if none was.
    		ex.printStackTrace();
    	}

    	return this.verMajor;
    }

    public int getProtocolVersionMinor() {

    	try {

    		this.softOpenSocketConnection();
    		this.softCloseSocketConnection();
    	} catch (Exception ex) {

    		ex.printStackTrace();
    	}
    	return this.verMinor;
    }

    /**
     * Get the error message from the server for the last input method called.
     * <code>getErrorMessageFromServer()</code> should have been called before this
     * method is called successfully. This method will only return results when the
     * version of the predicates server is version 3.5 or above.
     *
     * @return 	"No new error messages\n" if there is no new error message
     *			a string containing the message(s) if there is
     */
    public String getLatestErrorMessage() {

        // True exactly for versions below 3.5: 3.4 gets this notice, 3.5 and 3.10 get the stored
        // message.
        if (this.verMajor <= 3 && (this.verMajor != 3 || this.verMinor < 5))
            return "TgPredicateHandle.getLatestErrorMessage() only works with protocol versions 3.5 and above.\n";

        String errMsg = this.errorMsg;
        if(errMsg == null || errMsg.length() == 0)
            errMsg = "No new error messages\n";

        // Reading clears the message, so a second call returns "No new error messages\n".
        this.errorMsg =null;

        return errMsg;
    }


    /**
     * This function is called to get the error messages for the last input
     * method called.
     * If there was an error message, then return true otherwise false.
     * The last input method called can be one of the following:<p>
     * <code>extractPredicates()</code><br>
     * <code>reloadAllProjects()</code><br>
     *
     * @return 	false if there is no error
     * 			true if there is error
     */
    private boolean getErrorMessageFromServer()
    throws IOException {

    	if (this.verMajor <= 3 && (this.verMajor != 3 || this.verMinor < 5))
    		return false;

    	boolean end = false;
    	String recvLn;
    	this.errorMsg = "";

    	// println adds a line separator after the explicit "\n", so an empty line follows the
    	// command.
    	out.println("GET_ERROR\n");

    	while ( ! end ) {

    		// Any line before END_MSG counts as error text, even an empty one; END_MSG as the
    		// first line leaves errorMsg "" and returns false. A closed stream makes readLine
    		// return null and startsWith throw.
    		recvLn = in.readLine();
    		if (recvLn.startsWith("END_MSG")) {
    			end = true;
    		} else {
    			this.errorMsg += recvLn + "\n";
    		}
    	}

    	if (this.errorMsg.length() > 0)
    		return true;

    	return false;
    }


    /**
     * Reload the predicates projects on the server.
     * @return 	1 if the server command succeeded.
     * @exception	Exception if problem communicating with the server (for example, timeout)
     *          or if the server reports an error
     */
    public int reloadAllProjects() throws Exception {

        if (0 < nbServers)
        {
            try {

                this.softOpenSocketConnection();

                // Below 3.5 nothing is read back, so 1 only means the command was written. The
                // cached project names are not refreshed.
                this.print("RELOAD_PROJECTS\n");

                if (this.getErrorMessageFromServer())
                    throw new TgCatConServerErrorException(this.getLatestErrorMessage());

                return 1;

            } catch (Exception ex) {

                throw (ex);

            } finally {
                this.softCloseSocketConnection();
            }
        }
        throw new TgPredicateException ("failover failed");
    }

    // Fancy method for sending string to the server

    private void print (String s) {
        // Encoding and write failures are swallowed here; they surface on the next read.
        try {
            byte[] data = s.getBytes("UTF-8");
            out.write(data, 0, data.length);

        } catch (Exception ex){}
    }

    // Get a String from the server

    private String readLine () throws Exception {
        return in.readLine ();
    }

    // computes the next server number

    private void updateCurrentServer() {
        // With 3 servers and a clock of 1000 ms the first pick is 1000 % 3 = 1, then 2, 0, 1. The
        // clock spreads the first picks of separate handles across servers.
        // softOpenSocketConnection ensures nbServers > 0 before calling this.
        if (currentServer < 0)
            currentServer = (int) (System.currentTimeMillis() % nbServers);
        else
          currentServer = (currentServer+1) % nbServers;
    }

    // Opens a connection to the next reachable server, unless a
    // connection is already open.
    // This method is called by a lot of other methods automatically.

    private void softOpenSocketConnection ()
    throws Exception
    {
        boolean validSocket = false;

        // isConnected only says the socket was once connected, not that the peer is still there,
        // so a kept connection dropped by the server is reused until a read fails.
        if (null != skt && null != out)
            validSocket = skt.isConnected();
        if (validSocket) return;

        if (0 == nbServers)
            throw new TgPredicateException ("No servers have been specified");

        // Try each server once
        for (int i=0; i<nbServers; i++) {

            // Each call tries every server once, starting after the one used last; failures are
            // printed and the next server is tried.
            this.updateCurrentServer();
            String server = (String) serverHosts.get (currentServer);
            int port = ((Integer) serverPorts.get (currentServer)).intValue();

            try {

                // Create socket and init PrintStream and BufferedReader
                skt = new Socket (server, port);
                // Applies to reads only, and 0 waits indefinitely; the connect done in the Socket
                // constructor is not bounded by it.
                skt.setSoTimeout (timeOut);
                // Commands are short lines; disabling Nagle sends each one without delay.
                skt.setTcpNoDelay (true);
                in = new BufferedReader (new InputStreamReader (skt.getInputStream(), "UTF-8"));
                // Replies are decoded as UTF-8, as print() encodes requests.
                out = new PrintStream (skt.getOutputStream());

                // Read the server banner and verify protocol compatibility
                this.readServerBanner();

                // Set feedback (very quiet on stderr)
                print ("FEEDBACK N\n");

                // Names are loaded once per handle; a later connection, even to a different server
                // after failover, reuses them and their indices.
                if (null == projectNames)
                    this.loadProjectNames();

                return;

            } catch (Exception ex) {

                ex.printStackTrace();
                // A server that failed is closed, so no later call reuses its socket.
                this.closeConnection ();
            }
        }

        throw new TgPredicateException ("Couldn't connect to any servers");
    }

    private void softCloseSocketConnection ()
    throws Exception
    {
        try {

            if (this.keepConnection) return;

            this.closeConnection ();

        } catch (Exception ex) {
            throw (ex);
        }
    }

    private final String SERVER_BANNER = "TORMEMEX categories/concepts server";
    /**
     * The banner must match exactly, then "Protocol version 3.N" where N is read as a number:
     * "3.10" gives minor 10, which is above 8. Any major version other than 3 is rejected. The
     * banner ends with an OK line, with '#' lines skipped.
     */
    private void readServerBanner ()
    throws Exception
    {
        // First line must be the server banner
        if (! readLine().equals (SERVER_BANNER))
            throw new TgPredicateException ("Server is not a Tormemex categories/concepts server");

        // Second line is the protocol version
        String verStr = readLine ();
        if (! verStr.startsWith ("Protocol version "))
            throw new TgPredicateException ("Incorrect protocol syntax");

        // Confirm w/ major & minor numbers
        Pattern pattern = Pattern.compile("Protocol version 3\\.(\\d+)");
        Matcher matcher = pattern.matcher (verStr);

        if (matcher.matches()) {
            this.verMajor = 3;
            this.verMinor = Integer.parseInt(matcher.group (1));
        } else throw new TgPredicateException ("Wrong protocol version");

        this.wait_for_status_response (STATUS_OK);
    }

    // Load the predicate projects names
    private final String LIST_PREDICATES_PROJECTS = "LIST_PREDICATES_PROJECTS";
    private final String NB_PREDICATES_PROJECTS_RESP = "NB_PREDICATES_PROJECTS: ";

    private final String CURRENT_PREDICATES_PROJECT_RESP = "CURRENT_PREDICATES_PROJECT: ";
    /**
     * Below 3.8 nothing is loaded and projectNames stays null, so the next connection tries again.
     */
    private void loadProjectNames ()
    throws Exception
    {
        if (verMajor < 3 || (verMajor == 3 && verMinor < 8))
            return;

        print (LIST_PREDICATES_PROJECTS + "\n");
        String s = this.readLine ();
        if (! s.startsWith (NB_PREDICATES_PROJECTS_RESP))
            throw new TgPredicateException ("Incorrect protocol syntax");
        int nbProjectNames = Integer.parseInt (s.substring (NB_PREDICATES_PROJECTS_RESP.length()));
        projectNames = new String[nbProjectNames];
        for (int i=0; i<nbProjectNames; i++)
        {
            s = this.readLine ();
            int j = s.indexOf ('.');
            // The name starts two characters past the first '.': "1. companies.prj" gives
            // "companies.prj".
            projectNames[i] = s.substring (j+2);
        }

        // The current-project line is sent only when there is at least one project; currentProject
        // keeps its previous value otherwise.
        if (0 != nbProjectNames)
        {
            s = this.readLine ();
            // The prefix check omits ": " but the parse below skips its full length.
            if (!s.startsWith ("CURRENT_PREDICATES_PROJECT"))
                throw new TgPredicateException ("Incorrect protocol syntax");
            currentProject = Integer.parseInt (s.substring (CURRENT_PREDICATES_PROJECT_RESP.length()));
        }
    }

    /**
     * Lines starting with '#' are skipped, status lines must match exactly, and anything else
     * throws, as does end of stream.
     */
    private void wait_for_status_response (int expected_status)
    throws Exception
    {
        // Will blocks until an "OK", "READY" or "ERROR" is received
        // Ignore all lines starting with a '#'...

        while (true)
        {
            String response = this.readLine ();

            if (null == response) throw new TgPredicateException ("Remote host closed connection");
            else if (expected_status == STATUS_OK
            	&& response.equals ("OK")) break;
            else if (expected_status == STATUS_READY
            	&& response.equals ("READY")) break;
            else if (response.equals ("ERROR"))
            {
                if (expected_status == STATUS_ERROR) break;
                else throw new TgPredicateException ("Remote error");
            }
            else if (response.startsWith ("#")) continue;
            else throw new TgPredicateException ("Incorrect protocol syntax");
        }
    }

    private static final String ATTR_NB_FACTS_RESP = "NB_FACTS: ";
    private static final String ATTR_FACT_RESP = "FACT: ";
    private static final String ATTR_POSITION_RESP = "POSITION: ";
    private static final String ATTR_PREDICATE_RESP = "PREDICATE: ";
    private static final String ATTR_MATCH_RESP = "MATCH: ";
    private static final String ATTR_ARGS_RESP = "ARGS: ";
    private static final String ATTR_END_ARGS_RESP = "END_ARGS";
    private static final String ATTR_ARG_RESP = "ARG: ";
    private static final String ATTR_TYPE_RESP = "TYPE: ";
    private static final String ATTR_PHRASE_RESP = "PHRASE: ";
    private static final String ATTR_END_FACT_RESP = "END_FACT";

    // Splits s on any of the delimiter characters, without regular
    // expressions; empty tokens are skipped
    private static String[] split (String s, String delim)
    {
        List l = new ArrayList ();
        StringTokenizer st = new StringTokenizer (s, delim);
        while (st.hasMoreTokens ())
            l.add (st.nextToken ());
        return (String[]) l.toArray (new String[l.size ()]);
    }
}
