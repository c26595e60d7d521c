package com.tormemex.catcon;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*------------------------------------------------------*/
/*                 class CATCON HANDLE                  */
/*------------------------------------------------------*/
public class TgMCatHandle {
	/**
	 * Status codes for wait_for_status_response. STATUS_ERROR makes an "ERROR" line the expected
	 * answer instead of a failure.
	 */
	private final int
		STATUS_OK = 1,
		STATUS_READY = 2,
		STATUS_ERROR = 3;

	/**
	 * When false, every public operation closes the socket when it finishes; when true, the socket
	 * is reused by the next call.
	 */
	private boolean
		keepConnection = false;
	/**
	 * timeOut is the socket read timeout in milliseconds. currentServer is -1 until the first
	 * server is chosen. The version defaults to 3.0 until a banner is read, so version-gated code
	 * run before any connection behaves as for 3.0.
	 */
	private int
		timeOut = 20000,
		nbServers = 0, // The number of servers to contact
		currentServer = -1, // currentServer to query
		verMajor = 3, // Catcon Protocol, major version
		verMinor = 0; // Catcon Protocol, minor version

	private boolean
		catconProtocol = false;

	/**
	 * sep1 separates names and values in commands sent; sep2 does so in responses read.
	 */
	private String
		// Separators depend on different protocol versions
		sep1 = "=", // default separator
		sep2 = "=", // default separator
		errorMsg = null;

	/**
	 * Parallel lists: index i of serverHosts pairs with index i of serverPorts.
	 */
	private Vector
		serverHosts = null,
		serverPorts = null;

	private Socket
		skt = null;
	private BufferedReader
		in = null;
	private PrintStream
		out = null;
	/**
	 * Position i holds server project number i+1.
	 */
	private String[]
		projectNames = null;
	/**
	 * The server's current project, 1-based; 0 means the server has no projects loaded.
	 */
	private int
		currentProject;

	//-- Constructor -----------------------------------------
	public TgMCatHandle() {
		serverHosts = new Vector();
		serverPorts = new Vector();
	}

	//-- Pre-Condition ----------------------------------------------------------
	// nothing
	//-- Post-Condition ---------------------------------------------------------
	// Adds a server to the pool of servers to contact.
	//---------------------------------------------------------------------------
	public void addServer(String host, int port) {
		this.serverHosts.add(host);
		this.serverPorts.add(new Integer(port));
		// nbServers must equal the size of both lists, since server indexes are taken modulo it.
		this.nbServers += 1;
	}

	//-- Pre-Condition ----------------------------------------------------------
	// nothing
	//-- Post-Condition ---------------------------------------------------------
	// nothing
	//---------------------------------------------------------------------------
	public void setKeepConnection(boolean keepConnection) {
		this.keepConnection = keepConnection;
	}

	//-- Pre-Condition ----------------------------------------------------------
	// nothing
	//-- Post-Condition ---------------------------------------------------------
	// nothing
	//---------------------------------------------------------------------------
	public void setTimeout(int timeOut) {
		this.timeOut = timeOut;
	}

	//-- Pre-Condition ----------------------------------------------------------
	// nothing
	//-- Post-Condition ---------------------------------------------------------
	// nothing
	//---------------------------------------------------------------------------
	private void print(OutputStream og, String str) {
		// Writes the string as UTF-8 bytes; any exception is ignored.
		try {
			byte[] by = str.getBytes("UTF-8");
			og.write(by, 0, by.length);
		} catch(Exception ex) {}
	}

	//-- Pre-Condition ----------------------------------------------------------
	// nothing
	//-- Post-Condition ---------------------------------------------------------
	// nothing
	//---------------------------------------------------------------------------
	private void println(OutputStream og, String str) {
		print(og, str + "\n");
	}

	//-- Pre-Condition ----------------------------------------------------------
	// nothing
	//-- Post-Condition ---------------------------------------------------------
	// Returns an 'int' representing the major version of the 'Catcon protocol'
	//---------------------------------------------------------------------------
	public int getProtocolVersionMajor() {
		try {
			// Opening reads the banner, which refreshes the version. On failure, the last known
			// version, or the 3.0 default, is returned.
			softOpenSocketConnection();
			softCloseSocketConnection();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return verMajor;
	}

	//-- Pre-Condition ----------------------------------------------------------
	// nothing
	//-- Post-Condition ---------------------------------------------------------
	// Returns an 'int' representing the minor version of the 'Catcon protocol'
	//---------------------------------------------------------------------------
	public int getProtocolVersionMinor() {
		try {
			softOpenSocketConnection();
			softCloseSocketConnection();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return verMinor;
	}
	//-- Pre-Condition ----------------------------------------------------------
	// New with Catcon 3.5.
	//-- Post-Condition ---------------------------------------------------------
	// Returns a 'String' representing the latest error message received from the
	// server, if any.
	//---------------------------------------------------------------------------
	public String getLatestErrorMessage() {
		// True for every version below 3.5: 3.4 is refused, while 3.5 and 3.16 pass. The minor is
		// compared as an integer, so 3.16 counts as later than 3.5.
		if (verMajor <= 3 && (verMajor != 3 || verMinor < 5)) {
			return "TgMCatHandle.getLatestErrorMessage() only works with protocol versions 3.5 and above.\n";
		}

		String latestMsg = errorMsg;
		if (latestMsg == null || latestMsg.length() == 0) {
			latestMsg = "No new error messages\n";
		}
		// Reading clears the message, so a second call returns "No new error messages" until the
		// server reports another.
		errorMsg = null;
		return latestMsg;
	}

	//-- Pre-Condition ----------------------------------------------------------
	// New with Catcon 3.5.
	//-- Post-Condition ---------------------------------------------------------
	// Returns true if the server returns new error messages
	//---------------------------------------------------------------------------
	private boolean getErrorMessageFromServer() throws IOException {
		if (verMajor <= 3 && (verMajor != 3 || verMinor < 5)) {
			return false;
		}
		String tmpStr = "";
		// Overwrites any message not yet fetched through getLatestErrorMessage. The reply is every
		// line before END_MSG.
		errorMsg = "";
		out.println("GET_ERROR");
		boolean endMsg = false;
		while (endMsg == false) {
			tmpStr = in.readLine();
			if (tmpStr.startsWith("END_MSG")) {
				endMsg = true;
			}
			else {
				errorMsg += tmpStr + "\n";
			}
		}
		if (errorMsg.length() > 0) {
			return true;
		} else {
			return false;
		}
	}

	//-- Pre-Condition ----------------------------------------------------------
	// 'currentServer' must be set.
	//-- Post-Condition ---------------------------------------------------------
	// Updates 'currentServer' to either:
	// 	1. pick a server in the available pool based on the clock
	//  or
	//  2. sequentially select a server in the available pool
	//-----------------------------------------------------------------------------
	private void updateCurrentServer() {
		// Pick the first server from the clock
		if (currentServer < 0)
			currentServer = (int)(System.currentTimeMillis() % nbServers);
		// Sequentially increment currentServer
		else
			currentServer = (currentServer + 1) % nbServers;
	}

	//-- Pre-Condition ----------------------------------------------------------
	// nothing
	//-- Post-Condition ---------------------------------------------------------
	// If the connections already exists it is keep open.
	// Otherwise it is opened.
	//-----------------------------------------------------------------------------
	private void softOpenSocketConnection() throws IOException {
		boolean isConnected = false;
		// Only a non-null socket and stream count as open. closeConnection nulls both, so the next
		// call reconnects.
		if (skt != null && out != null) {
			isConnected = skt.isConnected();
		}
		
		if (isConnected) {
			return;
		}

		// This check also keeps updateCurrentServer from dividing by zero.
		if (nbServers == 0) {
			throw new TgMCatException("No servers have been specified");
		}

		// Each server is tried at most once per call. A failure is printed and the next server is
		// tried; when all fail, an exception is thrown.
		for (int serverIndex = 0; serverIndex < nbServers; serverIndex++) {
			// The first pick comes from the clock: with three servers and a clock value of 1234
			// ms, 1234 % 3 = 1 selects index 1. Later picks step on from the last one and wrap
			// around, so a new connection starts after the previously used server.
			updateCurrentServer();

			String hostToContact = (String)serverHosts.get(currentServer);
			int portToContact = ((Integer)serverPorts.get(currentServer)).intValue();
			try {
				skt = new Socket(hostToContact, portToContact);
				// Read timeout in milliseconds for every readLine on this socket. setTimeout only
				// affects connections opened afterwards.
				skt.setSoTimeout(timeOut);
				skt.setTcpNoDelay(true);

				in = new BufferedReader(new InputStreamReader(skt.getInputStream(), "UTF-8"));
				out = new PrintStream(skt.getOutputStream());

				// The banner fixes the protocol version and the separators before any command is
				// sent.
				readServerBanner();
				// Project names are loaded on the first successful connection only and kept for
				// the object's lifetime, even when a later connection reaches another server.
				if (projectNames == null) {
					loadProjectNames();
				}
				return;
			} catch(Exception ex) {
				ex.printStackTrace();
				closeConnection();
			}
		}
		throw new TgMCatException("Couldn't connect to any servers");
	}

	//-- Pre-Condition ----------------------------------------------------------
	// nothing
	//-- Post-Condition ---------------------------------------------------------
	// If the connection is to be kept open (during the life of the object) 
	// nothing happens, otherwise we close the connection.
	//-----------------------------------------------------------------------------
	private void softCloseSocketConnection() throws IOException {
		if (keepConnection) {
			return;
		}
		closeConnection();
	}

	//-- Pre-Condition ----------------------------------------------------------
	// nothing
	//-- Post-Condition ---------------------------------------------------------
	// Closes the connection to the server
	//-----------------------------------------------------------------------------
	public void closeConnection() throws IOException {
		if (in != null) {
			in.close();
		}

		if (out != null) {
			out.close();
		}

		if (skt != null) {
			skt.close();
		}

		in = null;
		out = null;
		skt = null;
	}

	//-- Pre-Condition ----------------------------------------------------------
	// nothing
	//-- Post-Condition ---------------------------------------------------------
	// Checks the server banner and reads the protocol version
	//---------------------------------------------------------------------------
	private void readServerBanner() throws IOException {
		String str = in.readLine();
		// Either banner line is accepted; anything else abandons this server and moves to the
		// next.
		if (!str.equals("TORMEMEX categories/concepts server") &&
			!str.equals("TORMEMEX manual categorization server")) {
			throw new TgMCatException("Server is not a Tormemex categories/concepts server: banner=\""+str+"\"");
		}
		str = in.readLine();
		if (str.startsWith("Protocol version ")) {
			// Only 3.x is accepted, so verMajor is always 3 after a banner. The minor may have
			// several digits: "Protocol version 3.16" gives 16.
			Pattern pattern = Pattern.compile("Protocol version 3\\.(\\d+)");
			Matcher protVer = pattern.matcher(str);
			if (protVer.matches()) {
				verMajor = 3;
				verMinor = Integer.parseInt(protVer.group(1));
			} else {
				throw new TgMCatException("Wrong protocol version");
			}
			// Every accepted banner switches to catcon mode, so catconProtocol is true on any open
			// connection.
			useCatconProtocol();
		} else {
			throw new TgMCatException("Incorrect protocol version syntax: line=\""+str+"\"");
		}

		wait_for_status_response(STATUS_OK);
	}

	//-- Pre-Condition ----------------------------------------------------------
	// nothing
	//-- Post-Condition ---------------------------------------------------------
	// Load from server a list of all projects
	//---------------------------------------------------------------------------
	private void loadProjectNames() throws IOException {
		String str = "";
		if (catconProtocol) {
			out.println("LIST_MCAT_PROJECTS");
		} else {
			out.println("LIST_PROJECTS");
		}
		str = in.readLine();
		int nb = 0;
		if (catconProtocol) {
			if (str.startsWith(("NB_MCAT_PROJECTS"+sep2))) {
				nb = Integer.parseInt(str.substring(18)); // 18=strlen(NB_MCAT_PROJECTS: )
			} else {
				throw new TgMCatException("Incorrect project count response: line=\""+str+"\""); 
			}
		} else {
			if (str.startsWith(("NB_PROJECTS"+sep2))) {
				nb = Integer.parseInt(str.substring(12)); // 12=strlen(NB_PROJECTS=)
			} else {
				throw new TgMCatException("Incorrect protocol syntax");
			}
		}

		projectNames = new String[nb];
		for (int i=0; i<nb; i++) {
			str = in.readLine();
			// Drops everything up to the first '.' plus the next character, so "3. News" gives
			// "News". Only the first '.' is used, so a name may contain further dots.
			int index = str.indexOf('.');
			projectNames[i] = str.substring(index+2);
		}

		// Read even when nb is 0. In that case the line is not checked and no OK is awaited.
		str = in.readLine(); // CURRENT_PROJECT
		// If no projects are loaded, set currentProject to 0.
		if (nb == 0) {
			currentProject = 0;
		} else {
			if (catconProtocol) {
				if (str.startsWith(("CURRENT_MCAT_PROJECT"+sep2))) {
					currentProject = Integer.parseInt(str.substring(22)); // 22=strlen(CURRENT_MCAT_PROJECT: )
				} else {
					throw new TgMCatException("Incorrect current project response: line=\""+str+"\""); 
				}
			} else {
				if (str.startsWith(("CURRENT_PROJECT"+sep2))) {
					currentProject = Integer.parseInt(str.substring(16)); // 16=strlen(CURRENT_PROJECT=)
				} else {
					throw new TgMCatException("Incorrect protocol syntax");
				}
			}

			wait_for_status_response(STATUS_OK);	
		}
	} // loadProjectNames

	//-- Pre-Condition ----------------------------------------------------------
	// nothing
	//-- Post-Condition ---------------------------------------------------------
	// Queries the remote catcon server and returns the result in the form of a
	// 'TgMCatQueryResult' object.
	//
	// Network problems which prevent connecting to the remote server will
	// cause an 'Exception' to be thrown.
	//---------------------------------------------------------------------------
	public TgMCatQueryResult query(TgMCatQuery query) throws TgMCatException, IOException, Exception {
		byte[] bt = query.getDocumentBytes();
		if (bt == null || bt.length == 0) {
			throw new TgMCatException ("Empty document text");
		}

		// Rotation across servers happens inside softOpenSocketConnection. Every exception in the
		// body is rethrown as TgMCatException, so the body runs once.
		int failoverCount = nbServers - 1;
		for (int currentFailover = 0; currentFailover <= failoverCount; currentFailover++) {
			try {
				softOpenSocketConnection();	
				return transmitQueryReceiveResult(query, bt);
			} catch (TgMCatException tgExcept) {
				throw new TgMCatException(tgExcept.toString());
			} catch(Exception excepCatch) {
				excepCatch.printStackTrace();
				throw new TgMCatException(excepCatch.toString());
			} finally {
				// Runs on success and on failure, so without keepConnection the socket is closed
				// after every query.
				softCloseSocketConnection();
			}
		}

		//- If we're here, then no servers were specified -//
		throw new TgMCatException("failover failed");
	}  // query()

	//-- Pre-Condition ----------------------------------------------------------
	//-- Post-Condition ---------------------------------------------------------
	//---------------------------------------------------------------------------
	private TgMCatQueryResult transmitQueryReceiveResult(TgMCatQuery query, byte[] bt)
			throws TgMCatException, IOException, Exception {
		StringBuffer sb = null;
		if (catconProtocol) {
			sb = new StringBuffer();
			// FEEDBACK N goes first; after it, catcon-mode code never waits for per-command status
			// lines.
			sb.append("FEEDBACK N\n");
		}

		String documentName = query.getDocumentName();
		if (documentName != null) {
			if (catconProtocol) {
				sb.append("SET_DOCUMENT_NAME"+sep1+documentName+"\n");
			}
		}

		// Send the "present query" commands to the server
		String format = "";
		if (!catconProtocol) {
			out.println("FORMAT"+sep1+query.getDocumentFormat());
		} else {
			format = query.getDocumentFormat();
			// Servers below 3.4 are sent "text" in place of "html".
			if (format.equals("html") &&
				(verMajor < 3 || (verMajor == 3 && verMinor < 4))) {
				System.err.println("This version of Catcon Server does not support \"html\" format, using \"text\" instead");
				sb.append("SET_DOCUMENT_FORMAT"+sep1+"text\n");
			} else {
				sb.append("SET_DOCUMENT_FORMAT"+sep1+format+"\n");
			}
			
			// Declares the document bytes as UTF-8, so getDocumentBytes must produce that
			// encoding.
			sb.append("SET_DOCUMENT_ENCODING UTF-8\n");
		}

		if (!catconProtocol) {
			wait_for_status_response(STATUS_OK);
		}
		
		// Y/N flag for returning match positions
		char flag = 'N';
		if (query.getGetMatchPositions()) {
			flag = 'Y';
		}
		if (catconProtocol) {
			sb.append("SET_GET_MATCH_POSITIONS"+sep1+flag+"\n");
		} else {
			out.println("GET_MATCH_POSITIONS"+sep1+flag);
			wait_for_status_response(STATUS_OK);
		}

		if (verMajor > 3 || (verMajor == 3 && verMinor > 4)) { // verMinor >= 5
			flag = 'N';
			if (query.getSkipQualifierMatchPositions()) {
				flag = 'Y';
			}
			if (catconProtocol) {
				sb.append("SET_SKIP_QUALIFIER_MATCH_POSITIONS"+sep1+flag+"\n");
			}
		}

		// --- since protocol version 3.1, the server can return the metadata associated
		// with selected MCat categories
		if (verMajor > 3 || (verMajor == 3 && verMinor > 0)) {
			sb.append("SET_GET_MCAT_METADATA Y\n");
		}

		// --- since protocol version 3.2, the server can also return the following metadata
		// associated with selected MCat categories
		//		SET_GET_MCAT_UNIQUEID_METADATA
		//		SET_GET_MCAT_COMMENTS_METADATA
		//		SET_GET_MCAT_LINKS_METADATA
		//		SET_GET_MCAT_AUTHOR_METADATA
		//		SET_GET_MCAT_CDATE_METADATA
		//		SET_GET_MCAT_MDATE_METADATA
		if (verMajor > 3 || (verMajor == 3 && verMinor > 1)) {
			sb.append("SET_GET_MCAT_UNIQUEID_METADATA Y\n");
			sb.append("SET_GET_MCAT_COMMENTS_METADATA Y\n");
			sb.append("SET_GET_MCAT_LINKS_METADATA Y\n");
			sb.append("SET_GET_MCAT_AUTHOR_METADATA Y\n");
			sb.append("SET_GET_MCAT_CDATE_METADATA Y\n");
			sb.append("SET_GET_MCAT_MDATE_METADATA Y\n");

			flag = 'N';
			if (query.getUseLongestMatch()) {
				flag = 'Y';
			}
			sb.append("SET_MCAT_LONGEST_MATCH"+sep1+flag+"\n");
		}

		// --- since protocol version 3.3, the relevancy type and cutoff usage are sent
		if (verMajor > 3 || (verMajor == 3 && verMinor > 2)) {
			if (query.getRelevancyType() > 0) {
				sb.append("SET_MCAT_RELEVANCY_TYPE "+query.getRelevancyType()+"\n");
			}

			flag = 'N';
			if (query.getUseRelevancyCutoff()) {
				flag = 'Y';
			}
			sb.append("SET_USE_MCAT_RELEVANCY_CUTOFF"+sep1+flag+"\n");
		}

		// --- since protocol version 3.4, expose 2 additional parameters to request:
		// the rule status metadata and the default relevancy cutoff
		if (verMajor > 3 || (verMajor == 3 && verMinor > 3)) {
			sb.append("SET_GET_MCAT_RULESTATUS_METADATA Y\n");
			float defaultRelevancyCutoff = query.getDefaultRelevancyCutoff();
			if (defaultRelevancyCutoff > 0.0) {
				sb.append("SET_MCAT_DEFAULT_RELEVANCY_CUTOFF"+sep1+defaultRelevancyCutoff+"\n");
			}
		}

		// --- since protocol version 3.16, expose an additional parameter to request:
		// the original terms metadata
		if (verMajor > 3 || ((verMajor == 3) && (verMinor >= 16))) {
			flag = 'N';
			if (query.getGetOriginalTerms()) {
				flag = 'Y';
			}
			if (catconProtocol) {
				sb.append("SET_GET_MCAT_ORIGINAL_TERMS"+sep1+flag+"\n");
			}
		}

		if (catconProtocol) {
			int docLen = bt.length;
			// All settings and the byte count go out in one write before the raw document. The
			// count is bytes, not characters.
			sb.append("DOCUMENT$ "+docLen+"\n");
			out.print(sb.toString());
		} else {
			// Legacy mode ends the document with a marker line instead of a length, and waits for
			// READY before sending it.
			out.println("DOCUMENT<<__TORMEMEX_document_end_marker__");
			wait_for_status_response(STATUS_READY);
		}
		
		out.write(bt, 0, bt.length);
		
		if (!catconProtocol) {
			out.println("__TORMEMEX_document_end_marker__");
			wait_for_status_response(STATUS_OK);
		}

		//- Set specified projects loaded on the remote catcon server -//
		//- before doing the actual 'CATEGORIZE' query.               -//
		
		String[] projects = query.getProjectList();

		int nbProjects = 0;
		// The document has already been sent at this point. If the server has no projects, query
		// returns null.
		if (currentProject == 0) {
			return null;  // no projects loaded
		} else if (projects != null) {
			nbProjects = projects.length;
		}
		// A null or empty project list falls back to the server's current project: current project
		// 2 gives projectNames[1].
		if (nbProjects == 0) {
			projects = new String[1];
			projects[0] = projectNames[currentProject-1]; // default to the server's current project
			nbProjects = 1;
		}

		TgMCatQueryResult cqr = new TgMCatQueryResult(projects, bt);

		for (int p=0; p<nbProjects; p++) {
			String proj = projects[p];
			int projNum = -1;

			for(int j=0; j<projectNames.length; j++) {
				if (proj.equals(projectNames[j])) {
					// Server project numbers are 1-based positions in projectNames.
					projNum = j+1;
					break;
				}
			}

			if (projNum < 0) {
				throw new TgMCatException("The project \""+projects[p]+"\" is not loaded on the server");
			}
		
			// Selects the project, then categorizes against it. Results for every project
			// accumulate in one result object.
			out.println("PROJECT"+sep1+projNum);
			if (!catconProtocol) {
				wait_for_status_response(STATUS_OK);
			}
			cqr.setCurrentProject(proj);
			categorize(cqr); // Retrieve and store categorization results
		}
		return cqr;
	}

	//-- Pre-Condition ----------------------------------------------------------
	//-- Post-Condition ---------------------------------------------------------
	//---------------------------------------------------------------------------
	private void categorize(TgMCatQueryResult retval) throws IOException {
		String str = "";

		out.println("CATEGORIZE");
		str = in.readLine();

		int nbRes = 0;
		// A null reply, meaning the stream ended, also counts as invalid.
		if ( (str != null) && (str.startsWith(("NB_CATEGORIES"+sep2))) ) {
			if (catconProtocol) {
				nbRes = Integer.parseInt(str.substring(15)); // 15=strlen(NB_CATEGORIES: )
			} else {
				nbRes = Integer.parseInt(str.substring(14)); // 14=strlen(NB_CATEGORIES=)
			}
		} else {
			throw new TgMCatException("Invalid categorization result from server: line=\""+str+"\"");
		}

		// Unless the marker __TG_ZQX__ is sent, the next line is followed by the document text.
		if( (verMajor > 3) || ((verMajor == 3) && (verMinor >= 16))) {
			if(nbRes > 0) {
				String firstLineString = in.readLine();
				if(!firstLineString.equals("__TG_ZQX__")) {
					String s = in.readLine();
					retval.setDocumentText(s,firstLineString);
				}
			}
		}

		for (int i=0; i<nbRes; i++) {
			str = in.readLine();
			if (str != null && str.length() > 0) {
				// From 3.14 each result is a multi-line block opened by the category name line;
				// older servers put a whole result on one line.
				if( (verMajor > 3) || ((verMajor == 3) && (verMinor >= 14)) ) {
					parseCategoryBlock(str, retval);
				} else {
					parseCategoryLine(str, retval);
				}
			} else {
				throw new TgMCatException ("Missing categorization result");
			}
		}  // for (int i...)

		if (!catconProtocol) {
			wait_for_status_response(STATUS_OK);
		}

		// Runs after every categorize. GET_ERROR is only sent from 3.5, and any lines the server
		// returns before END_MSG become a TgCatConServerErrorException.
		if (getErrorMessageFromServer()) {
			throw new TgCatConServerErrorException(getLatestErrorMessage());
		}
	}  // categorize

	//-- Pre-Condition ----------------------------------------------------------
	// Associates the match positions with the right category
	//-- Post-Condition ---------------------------------------------------------
	//---------------------------------------------------------------------------
	private void parseCategoryLine(String str, TgMCatQueryResult retval) {
		String cat, relev;
		int open_bracket = str.indexOf('[');
		int close_bracket = str.indexOf(']');
		if ( (open_bracket < 0) || (0 > close_bracket)) {
			throw new TgMCatException("Incorrect categorization result syntax: line=\""+str+"\"");
		}

		if (close_bracket - open_bracket < 2) { // Empty relevancy
			throw new TgMCatException("Incorrect categorization result syntax: line=\""+str+"\"");
		}

		if (open_bracket < 2) { // No category
			throw new TgMCatException("Incorrect categorization result syntax: line=\""+str+"\"");
		}

		int sign;
		boolean confused = true;

		// Skips bracket groups until one whose first non-space character is a digit; that group is
		// the relevancy. A group starting with '-' never qualifies, whether or not a digit
		// follows. Because of this, a category name may itself contain brackets: "A [b] [0.8,1]
		// ..." skips "[b]".
		while (confused) {
			// jumpspaces
			for (sign = open_bracket+1; str.charAt(sign) == ' '; sign++);
			if (str.charAt(sign) == '-' && ! Character.isDigit(str.charAt(sign+1))) {
				open_bracket = str.indexOf('[', close_bracket+1);
				close_bracket = str.indexOf(']', close_bracket+1);
			} else if (Character.isDigit(str.charAt(sign))) {
				confused = false;
			} else {
				open_bracket = str.indexOf('[', close_bracket+1);
				close_bracket = str.indexOf(']', close_bracket+1);
			}
		}

		if ( (open_bracket < 0) || (0 > close_bracket)) {
			throw new TgMCatException("Incorrect categorization result syntax: line=\""+str+"\"");
		}

		if (close_bracket - open_bracket < 2) { // Empty relevancy
			throw new TgMCatException("Incorrect categorization result syntax: line=\""+str+"\"");
		}

		if (open_bracket < 2) { // No category
			throw new TgMCatException("Incorrect categorization result syntax: line=\""+str+"\"");
		}

		// Drops the character just before the relevancy '[', the separating space, so "A [b]
		// [0.8,1]" gives the category "A [b]".
		cat = str.substring(0, open_bracket-1);

		// Get the relevancy score for this category match
		int relevancyType = 1; // default value
		relev = str.substring(open_bracket+1, close_bracket);

		float relevancyScore = 0;
		// From 3.3 the relevancy holds "score,type", and only the single character after the comma
		// is read as the type: "0.8,2" gives score 0.8 and type 2. Earlier servers send the score
		// alone, and the type stays 1.
		if ( (verMajor > 3) || (verMajor == 3 && verMinor >= 3) ) {
			int comma = relev.indexOf(',');
			String sc = relev.substring(0, comma);
			String tp = relev.substring(comma+1, comma+2);
			relevancyScore = Float.parseFloat(sc);
			relevancyType = Integer.parseInt(tp);
		} else {
			relevancyScore = Float.parseFloat(relev);
		}

		// To be filled with metas (TAXPATH + Metadata + ID + comments + links + author +
		// creationDate + modifDate + [ruleStatus])
		ArrayList metas = new ArrayList();

		// The middle of the string is a set of bracketed items -- metadata values.
		// Revert to the brackets from end of string to delimit them.
		String tmpstr = str.substring(close_bracket+1, str.lastIndexOf(']')+1);
		int nextLastBracket = tmpstr.lastIndexOf(']');

		if ((verMajor > 3) || (verMajor == 3 && verMinor > 0) ) {
			// Deal with the metadata returned by the server.
			// Multiple metadata returned, 1st is the TAXPATH.
			open_bracket = tmpstr.indexOf('[');
			close_bracket = tmpstr.indexOf(']');

			// Running out of brackets returns before addCategory, so such a category is not
			// recorded at all; the same holds inside the metadata loop below.
			if ( (open_bracket < 0) || (0 > close_bracket)) {
				return;
			}

			// A TAXPATH
			if (close_bracket - open_bracket > 0) {
				metas.add(tmpstr.substring(open_bracket+1, close_bracket));
				tmpstr = tmpstr.substring(close_bracket+1, nextLastBracket+1);
				nextLastBracket = tmpstr.lastIndexOf(']');
			}

			// Array of metadata
			if ( (verMajor > 3) || (verMajor == 3 && verMinor >= 2) ) {
				// These counts exclude the TAXPATH. There are six values from 3.2 and seven from
				// 3.4, matching the extra rule status request sent from 3.4.
				int nbOfSupportedMetadataValues = 6; // the 6 default metadata values
				if ((verMajor > 3) || (verMajor == 3 && verMinor >= 4)) {
					nbOfSupportedMetadataValues = 7; // the 7 default metadata values
				}

				for (int i = 0; i < nbOfSupportedMetadataValues; i++) {
					open_bracket = tmpstr.indexOf('[');
					close_bracket = tmpstr.indexOf(']');
					if ( (open_bracket < 0) || (0 > close_bracket)) {
						return;
					}

					if (close_bracket - open_bracket > 0) {
						String meta = tmpstr.substring(open_bracket+1, close_bracket);
						metas.add(meta);
						tmpstr = tmpstr.substring(close_bracket+1, nextLastBracket+1);
						nextLastBracket = tmpstr.lastIndexOf(']');
					}
				}
			}
		}

		int catNum = retval.addCategory(cat, relevancyScore, relevancyType, metas);

		// Jump to the next item (beyond the last ']', actually the
		// substrings match positions).
		int lastBracket = str.lastIndexOf(']');

		// Positions start two characters after the last ']', skipping the separator, and need at
		// least two characters there. For example, "...] 3-7,12-15" yields the pairs (3,7) and
		// (12,15).
		if (str.length() - lastBracket > 2) {
			String[] mt = split(str.substring(lastBracket+2), ",");
			int textLength = retval.getDocumentText().length;
			for (int i=0; i<mt.length; i++) {
				String[] startEnd = split(mt[i], "-");
				if (startEnd.length != 2) {
					throw new TgMCatException("Incorrect start and end syntax: line=\""+str+"\"");
				}
	
				int bg = Integer.parseInt(startEnd[0]);
				int en = Integer.parseInt(startEnd[1]);

				// Both ends must lie in 0..textLength-1, so the end is inclusive. With a text
				// length of 10, "2-9" is accepted and "2-10" throws.
				if(bg < 0 || en < 0) {
					throw new TgMCatException("Server returned a match position out of range: ("+
						bg+","+en+")");
				} else if(bg >= textLength || en >= textLength ) {
					throw new TgMCatException("Server returned a match position out of range: ("+
						bg+","+en+")> "+(textLength));
				}

				retval.addCategoryMatch(catNum, bg, en);
			}  // for(int i = 0...)
		}
	}  // parseCategoryLine

	//-- Pre-Condition ----------------------------------------------------------
	//-- Post-Condition ---------------------------------------------------------
	//---------------------------------------------------------------------------
	private void parseCategoryBlock(String str, TgMCatQueryResult retval) throws IOException, TgMCatException {
		float relevancyScore = 0;
		int relevancyType = 0;
		
		ArrayList metas = new ArrayList(); // To be filled with the category metadata

		String cat = str;

		// Get relevancy and metadata from several lines
		str = in.readLine(); // relevancy
		int pos = str.indexOf(',');
		if(pos == -1) {
			throw new TgMCatException("No comma found in relevancy line: line=\""+str+"\"");
		}
		String sc = str.substring(0, pos);
		String tp = str.substring(pos+1, pos+2);
		relevancyScore = Float.parseFloat(sc);
		relevancyType = Integer.parseInt(tp);

		// Read the 8 metadata lines
		for(int i=0; i<8; i++) {
			metas.add(in.readLine());
		}

		int catNum = retval.addCategory(cat, relevancyScore, relevancyType, metas);

		// Match positions

		str = in.readLine();
		// Pairs are ',' separated and each split on '-': "12-18,40-45" gives (12,18) and (40,45).
		// An empty line splits into no tokens, so the category gets no matches.
		String[] mt = split(str, ",");
		int textLength = retval.getDocumentText().length;
		for (int i=0; i<mt.length; i++) {
			String[] startEnd = split(mt[i], "-");
			if (startEnd.length != 2) {
				throw new TgMCatException("Incorrect start and end syntax: line=\""+cat+"\"");
			}

			int bg = Integer.parseInt(startEnd[0]);
			int en = Integer.parseInt(startEnd[1]);

			if(bg < 0 || en < 0) {
				throw new TgMCatException("Server returned a match position out of range: ("+
					bg+","+en+")");
			} else if(bg >= textLength || en >= textLength ) {
				throw new TgMCatException("Server returned a match position out of range: ("+
					bg+","+en+")> "+(textLength));
			}

			retval.addCategoryMatch(catNum, bg, en);
		}  // for(int i = 0...)

		// Since 3.16, get original terms
		if( (verMajor > 3) || ((verMajor == 3) && (verMinor >= 16)) ) {
			str = in.readLine();
			// readLine strips the terminator. An empty line splits into no tokens and adds no
			// terms; otherwise terms are tab-separated.
			if(!str.equals("\n")) {
				String[] terms = split(str, "\t");
				for(int i=0; i< terms.length; i++) {
					retval.addCategoryOriginalTerm(catNum, terms[i]);
				}
			}
		}
	}  // parseCategoryBlock

	//-- Pre-Condition ----------------------------------------------------------
	//-- Post-Condition ---------------------------------------------------------
	//---------------------------------------------------------------------------
	public String[] getAllProjectsList() throws TgMCatException, IOException, Exception {
		// Returns the cached names; connecting only ensures they have been loaded once.
		softOpenSocketConnection();
		softCloseSocketConnection();

		return projectNames;
	} 

	//-- Pre-Condition ----------------------------------------------------------
	//-- Post-Condition ---------------------------------------------------------
	//---------------------------------------------------------------------------
	public TgMCatQueryResult getAllCategoriesListWithMetadata(TgMCatQuery query)
			throws TgMCatException, IOException, Exception {
		softOpenSocketConnection();
		if (catconProtocol) {
			out.println("FEEDBACK N");
		}

		String[] projects = query.getProjectList();
		int nbProjects = 0;

		// Unlike query, which returns null, the list methods throw when the server has no
		// projects.
		if (currentProject == 0)
			throw new TgMCatException("No projects loaded");
		else if (projects != null)
			nbProjects = projects.length;
		
		if (nbProjects == 0) {
			projects = new String[1];
			projects[0] = projectNames[currentProject-1]; // default to the server's current project
			nbProjects = 1;
		}

		TgMCatQueryResult retval = new TgMCatQueryResult(projects);
	
		for (int p=0; p<nbProjects; p++) {
			String proj = projects[p];
			int projNum = -1;
			for(int j=0; j<projectNames.length; j++) {
				if (proj.equals(projectNames[j])) {
					projNum = j+1;
					break;
				}
			}

			if (projNum < 0) {
				throw new TgMCatException("The project \""+projects[p]+"\" is not loaded on the server");
			}

			out.println("PROJECT"+sep1+projNum);
			if (!catconProtocol) {
				wait_for_status_response(STATUS_OK);
			}

			retval.setCurrentProject(proj);
			get_categories_with_metadata(retval);
		}
		softCloseSocketConnection();

		return retval;
	} 
	//-- Pre-Condition ----------------------------------------------------------
	//-- Post-Condition ---------------------------------------------------------
	//---------------------------------------------------------------------------
	public TgMCatQueryResult getAllCategoriesList(TgMCatQuery query) 
			throws TgMCatException, IOException, Exception {
		softOpenSocketConnection();
		if (catconProtocol) {
			out.println("FEEDBACK N");
		}

		String[] projects = query.getProjectList();
		int nbProjects = 0;

		if (currentProject == 0) {
			throw new TgMCatException("No projects loaded");
		} else if (projects != null) {
			nbProjects = projects.length;
		}
		
		if (nbProjects == 0) {
			projects = new String[1];
			projects[0] = projectNames[currentProject-1]; // default to the server's current project
			nbProjects = 1;
		}

		TgMCatQueryResult retval = new TgMCatQueryResult(projects);
	
		for (int p=0; p<nbProjects; p++) {
			String proj = projects[p];
			int projNum = -1;

			for(int j=0; j<projectNames.length; j++) {
				if (proj.equals(projectNames[j])) {
					projNum = j+1;
					break;
				}
			}

			if (projNum < 0) {
				throw new TgMCatException("The project \""+projects[p]+"\" is not loaded on the server");
			}

			out.println("PROJECT"+sep1+projNum);
			if (!catconProtocol) {
				wait_for_status_response(STATUS_OK);
			}
			retval.setCurrentProject(proj);
			get_categories(retval);
		}
		softCloseSocketConnection();

		return retval;
	} 

	//-- Pre-Condition ----------------------------------------------------------
	//-- Post-Condition ---------------------------------------------------------
	//---------------------------------------------------------------------------
	public TgMCatQueryResult getSelectedCategoriesList(TgMCatQuery query, String str, boolean ignoreCase)
			throws TgMCatException, IOException, Exception {
		softOpenSocketConnection();
		if (catconProtocol) {
			out.println("FEEDBACK N");
		}

		String[] projects = query.getProjectList();
		int nbProjects = 0;

		if (currentProject == 0) {
			throw new TgMCatException("No projects loaded");
		} else if (projects != null) {
			nbProjects = projects.length;
		}
		
		if (nbProjects == 0) {
			projects = new String[1];
			projects[0] = projectNames[currentProject-1]; // default to the server's current project
			nbProjects = 1;
		}

		TgMCatQueryResult retval = new TgMCatQueryResult(projects);
	
		for (int p=0; p<nbProjects; p++) {
			String proj = projects[p];
			int projNum = -1;

			for(int j=0; j<projectNames.length; j++) {
				if (proj.equals(projectNames[j])) {
					projNum = j+1;
					break;
				}
			}

			if (projNum < 0) {
				throw new TgMCatException("The project \""+projects[p]+"\" is not loaded on the server");
			}

			out.println("PROJECT"+sep1+projNum);
			if (!catconProtocol) {
				wait_for_status_response(STATUS_OK);
			}
			retval.setCurrentProject(proj);
			get_selected_categories(retval, str, ignoreCase);
		}
		softCloseSocketConnection();
		return retval;
	} 
	//-- Pre-Condition ----------------------------------------------------------
	//-- Post-Condition ---------------------------------------------------------
	//---------------------------------------------------------------------------
	public TgMCatQueryResult getSelectedCategoriesListWithMetadata(TgMCatQuery query, String str, boolean ignoreCase)
			throws TgMCatException, IOException, Exception {
		softOpenSocketConnection();
		
		if (catconProtocol) {
			out.println("FEEDBACK N");
		}

		String[] projects = query.getProjectList();
		int nbProjects = 0;

		if (currentProject == 0) {
			throw new TgMCatException("No projects loaded");
		} else if (projects != null) {
			nbProjects = projects.length;
		}
		
		if (nbProjects == 0) {
			projects = new String[1];
			projects[0] = projectNames[currentProject-1]; // default to the server's current project
			nbProjects = 1;
		}

		TgMCatQueryResult retval = new TgMCatQueryResult(projects);

		for (int p=0; p<nbProjects; p++) {
			String proj = projects[p];
			int projNum = -1;

			for(int j=0; j<projectNames.length; j++) {
				if (proj.equals(projectNames[j])) {
					projNum = j+1;
					break;
				}
			}

			if (projNum < 0) {
				throw new TgMCatException("The project \""+projects[p]+"\" is not loaded on the server");
			}

			out.println("PROJECT"+sep1+projNum);
			if (!catconProtocol) {
				wait_for_status_response(STATUS_OK);
			}
			retval.setCurrentProject(proj);
			get_selected_categories_with_metadata(retval, str, ignoreCase);
		}
		softCloseSocketConnection();
		return retval;
	} 

	//-- Pre-Condition ----------------------------------------------------------
	//-- Post-Condition ---------------------------------------------------------
	//---------------------------------------------------------------------------
	private void parseCategoryWithMetaLine(String str, TgMCatQueryResult retval) {
		int open_bracket = str.indexOf('[');
		int close_bracket = str.indexOf(']');

		// Lines without brackets, or with fewer than two characters before '[', are skipped
		// without error.
		if ( (open_bracket < 0) || (0 > close_bracket)) {
			return;
		}
		if (open_bracket < 2) { // No category
			return;
		}

		// Skip the item number.
		String cat = str.substring(str.indexOf('.') + 2, open_bracket -1);

		ArrayList metas = new ArrayList(); // To be filled with metas (TAXPATH + Metadata + id + comments + links + author + creationDate + modifDate + [ruleStatus])

		// The middle of the string is a set of bracketed items -- metadata values.
		// Revert to the brackets from end of string to delimit them.
		String tmpstr = str.substring(open_bracket, str.lastIndexOf(']')+1);
		int nextLastBracket = tmpstr.lastIndexOf(']');

		if ((verMajor > 3) || (verMajor == 3 && verMinor > 0) ) {
			// Deal with the metadata returned by the server.
			// Multiple metadata returned, 1st is the TAXPATH.
			open_bracket = tmpstr.indexOf('[');
			close_bracket = tmpstr.indexOf(']');
			if ( (open_bracket < 0) || (0 > close_bracket)) {
				return;
			} 

			// A TAXPATH
			if (close_bracket - open_bracket > 0) {
				metas.add(tmpstr.substring(open_bracket+1, close_bracket));
				tmpstr = tmpstr.substring(close_bracket+1, nextLastBracket+1);
				nextLastBracket = tmpstr.lastIndexOf(']');
			}

			// Array of metadata
			if ( (verMajor > 3) || (verMajor == 3 && verMinor >= 2) ) {
				int nbOfSupportedMetadataValues = 6;  // the 6 default metadata values
				if ((verMajor > 3) || (verMajor == 3 && verMinor >= 4)) {
					nbOfSupportedMetadataValues = 7;  // the 7 default metadata values
				}
				for (int i = 0; i < nbOfSupportedMetadataValues; i++) {
					open_bracket = tmpstr.indexOf('[');
					close_bracket = tmpstr.indexOf(']');
					if ( (open_bracket < 0) || (0 > close_bracket)) {
						return;
					}

					if (close_bracket - open_bracket > 0) {
						metas.add(tmpstr.substring(open_bracket+1, close_bracket));
						tmpstr = tmpstr.substring(close_bracket+1, nextLastBracket+1);
						nextLastBracket = tmpstr.lastIndexOf(']');
					}
				}
			}
		}

		retval.addToCategoryListWithMetadata(cat, metas);
	}  // parseCategoryWithMetaLine

	//-- Pre-Condition ----------------------------------------------------------
	//-- Post-Condition ---------------------------------------------------------
	//---------------------------------------------------------------------------
	private void get_categories_with_metadata(TgMCatQueryResult retval) throws IOException {
		// Send the "list categories with metadata" command to the server

		StringBuffer sb = null;

		if (catconProtocol) {
			sb = new StringBuffer();
			sb.append("FEEDBACK N\n");
			sb.append("SET_DOCUMENT_ENCODING UTF-8\n");
		}

		if (!catconProtocol)
			wait_for_status_response(STATUS_OK);

		if (verMajor > 3 || (verMajor == 3 && verMinor > 0)) {
			sb.append("SET_GET_MCAT_METADATA Y\n");
		}

		if (verMajor > 3 || (verMajor == 3 && verMinor > 1)) {
			sb.append("SET_GET_MCAT_UNIQUEID_METADATA Y\n");
			sb.append("SET_GET_MCAT_COMMENTS_METADATA Y\n");
			sb.append("SET_GET_MCAT_LINKS_METADATA Y\n");
			sb.append("SET_GET_MCAT_AUTHOR_METADATA Y\n");
			sb.append("SET_GET_MCAT_CDATE_METADATA Y\n");
			sb.append("SET_GET_MCAT_MDATE_METADATA Y\n");
		}
		
		if (verMajor > 3 || (verMajor == 3 && verMinor > 3)) {
			sb.append("SET_GET_MCAT_RULESTATUS_METADATA Y\n");
		}

		// The settings and the list command go out in a single write.
		sb.append("LIST_CATEGORIES_WITH_METADATA\n");
		out.print(sb.toString());

		String str = in.readLine();
		int nbRes = 0;

		if( str.startsWith(("NB_CATEGORIES"+sep2))) {
			nbRes = Integer.parseInt(str.substring(15)); // 15=strlen(NB_CATEGORIES: )
		} else {
			throw new TgMCatException("Incorrect response from server"); 
		}

		for (int i=0; i<nbRes; i++) {
			str = in.readLine();

			if (str != null && str.length() > 0) {
				parseCategoryWithMetaLine(str, retval);
			} else {
				throw new TgMCatException("Incorrect protocol syntax");
			}
		}  // for

		if (!catconProtocol)
			wait_for_status_response(STATUS_OK);

		if (getErrorMessageFromServer()) {
			throw new TgCatConServerErrorException(getLatestErrorMessage());
		}
	} // get_categories_with_metadata

	//-- Pre-Condition ----------------------------------------------------------
	//-- Post-Condition ---------------------------------------------------------
	//---------------------------------------------------------------------------
	private void get_categories(TgMCatQueryResult retval) throws IOException {
		// Send the "list categories" command to the server

		if (catconProtocol)
			out.println("SET_DOCUMENT_ENCODING UTF-8");

		out.println("LIST_CATEGORIES");
		
		String str = in.readLine();
		int nbRes = 0;

		if( str.startsWith(("NB_CATEGORIES"+sep2))) {
			nbRes = Integer.parseInt(str.substring(15)); // 15=strlen(NB_CATEGORIES: )
		} else {
			throw new TgMCatException("Incorrect response from server"); 
		}

		for (int i=0; i<nbRes; i++) {
			str = in.readLine();
			// Strips the leading number, the '.', and one more character, as with project names.
			retval.addToCategoryList(str.substring(str.indexOf('.')+2));
		}  // for

		if (!catconProtocol) {
			wait_for_status_response(STATUS_OK);
		}

		if (getErrorMessageFromServer()) {
			throw new TgCatConServerErrorException(getLatestErrorMessage());
		}
	} 

	//-- Pre-Condition ----------------------------------------------------------
	//-- Post-Condition ---------------------------------------------------------
	//---------------------------------------------------------------------------
	private void get_selected_categories(TgMCatQueryResult retval, String str, boolean ignoreCase) throws IOException {
		// Send the "list categories" command to the server
	
		if (catconProtocol) {
			out.println("SET_DOCUMENT_ENCODING UTF-8");
		}

		out.println("LIST_CATEGORIES");
		String catName = "";
		String substr = str;

		String tmpstr = in.readLine();

		int nbRes = 0;
		if ( tmpstr.startsWith(("NB_CATEGORIES"+sep2))) {
			nbRes = Integer.parseInt(tmpstr.substring(15)); // 15=strlen(NB_CATEGORIES: )
		} else {
			throw new TgMCatException("Incorrect response from server");
		}

		for (int i=0; i<nbRes; i++) {
			tmpstr = in.readLine();
			catName = tmpstr.substring(tmpstr.indexOf('.')+2);
			if(ignoreCase) {
				if (catName.toLowerCase().indexOf(substr.toLowerCase()) != -1)
					retval.addToCategoryList(catName);
			} else {
				if (catName.indexOf(substr) != -1)
					retval.addToCategoryList(catName);	
			}
		}

		if (!catconProtocol) {
			wait_for_status_response(STATUS_OK);
		}

		if (getErrorMessageFromServer()) {
			throw new TgCatConServerErrorException(getLatestErrorMessage());
		}
	} 

	//-- Pre-Condition ----------------------------------------------------------
	//-- Post-Condition ---------------------------------------------------------
	//---------------------------------------------------------------------------
	private void get_selected_categories_with_metadata(TgMCatQueryResult retval, String str, boolean ignoreCase) throws IOException {
		// Send the "list categories with metadata" command to the server

		StringBuffer sb = null;

		if (catconProtocol) {
			sb = new StringBuffer();
			sb.append("FEEDBACK N\n");
			sb.append("SET_DOCUMENT_ENCODING UTF-8\n");
		}

		if (!catconProtocol)
			wait_for_status_response(STATUS_OK);

		if (verMajor > 3 || (verMajor == 3 && verMinor > 0)) {
			sb.append("SET_GET_MCAT_METADATA Y\n");
		}
		
		if (verMajor > 3 || (verMajor == 3 && verMinor > 1)) {
			sb.append("SET_GET_MCAT_UNIQUEID_METADATA Y\n");
			sb.append("SET_GET_MCAT_COMMENTS_METADATA Y\n");
			sb.append("SET_GET_MCAT_LINKS_METADATA Y\n");
			sb.append("SET_GET_MCAT_AUTHOR_METADATA Y\n");
			sb.append("SET_GET_MCAT_CDATE_METADATA Y\n");
			sb.append("SET_GET_MCAT_MDATE_METADATA Y\n");
		}
		
		if (verMajor > 3 || (verMajor == 3 && verMinor > 3)) {
			sb.append("SET_GET_MCAT_RULESTATUS_METADATA Y\n");
		}

		sb.append("LIST_CATEGORIES_WITH_METADATA\n");
		out.print(sb.toString());

		String catName = "";
		String substr = str;

		str = in.readLine();
		int nbRes = 0;

		if ( str.startsWith(("NB_CATEGORIES"+sep2))) {
			nbRes = Integer.parseInt(str.substring(15)); // 15=strlen(NB_CATEGORIES: )
		} else {
			throw new TgMCatException("Incorrect response from server");
		}

		for (int i=0; i<nbRes; i++) {
			str = in.readLine();

			if (str != null && str.length() > 0) {
				// The name lies between ". " and the space before '['. The filter is a
				// substring test, with both sides lowercased when ignoreCase is set.
				catName = str.substring(str.indexOf('.') + 2, str.indexOf('[') - 1);
				if(ignoreCase) {
					if (catName.toLowerCase().indexOf(substr.toLowerCase()) != -1)
						parseCategoryWithMetaLine(str, retval);
				} else {
					if (catName.indexOf(substr) != -1)
						parseCategoryWithMetaLine(str, retval);
				}
			} else {
				throw new TgMCatException("Incorrect protocol syntax");
			}
		}  // for

		if(!catconProtocol) {
			wait_for_status_response(STATUS_OK);
		}

		if (getErrorMessageFromServer()) {
			throw new TgCatConServerErrorException(getLatestErrorMessage());
		}
	} 
	
	//-- Pre-Condition ----------------------------------------------------------
	//-- Post-Condition ---------------------------------------------------------
	//---------------------------------------------------------------------------
	public int reloadAllProjects() throws TgCatConServerErrorException, IOException {
		softOpenSocketConnection();

		if (catconProtocol) {
			// Feedback is switched on so that RELOAD_PROJECTS answers with a status line, which is
			// awaited below.
			out.println("FEEDBACK Y");
			wait_for_status_response(STATUS_OK);
		}

		out.println("RELOAD_PROJECTS");

		// A failed status throws, with the server's message when it has one.
		try {
			wait_for_status_response(STATUS_OK);
		} catch(TgMCatException ex) {
			// purpose of the try/catch block is to provide a more appropriate error
			// message when the server returns one
			if(getErrorMessageFromServer()) {
				softCloseSocketConnection();
				throw new TgCatConServerErrorException(getLatestErrorMessage());
			}
			softCloseSocketConnection();
			throw ex;
		}

		softCloseSocketConnection();

		return 1; // always return 1 (success)
	} 

	//-- Pre-Condition ----------------------------------------------------------
	// nothing
	//-- Post-Condition ---------------------------------------------------------
	// Reads lines until the expected status arrives; lines starting with '#' are skipped.
	//---------------------------------------------------------------------------
	private void wait_for_status_response(int what) throws IOException, TgMCatException {
		String str;

		for (;;) {
			str = in.readLine();

			if (str == null) {
				throw new TgMCatException("Remote host closed connection");
			}

			// Lines starting with '#' are skipped. "ERROR" throws unless STATUS_ERROR is expected,
			// and end of stream throws.
			if (what == STATUS_OK && str.equals("OK")) {
				break;
			}

			if (what == STATUS_READY && str.equals("READY")) {
				break;
			}

			if (str.equals("ERROR")) {
				if (what == STATUS_ERROR) {
					break;
				}
				
				throw new TgMCatException("Remote error");
			}

			// Any other line is a protocol error.
			if (!str.startsWith("#")) {
				throw new TgMCatException("Incorrect status protocol syntax: line=\""+str+"\"");
			}
		}
	}  // wait_for_status_response()

	/**
	 * In catcon mode, commands separate name and value with a space and responses use ": ", as in
	 * "PROJECT 2" and "NB_CATEGORIES: 5". The defaults use '=' for both.
	 */
	private void useCatconProtocol() {
		catconProtocol = true;
		sep1 = " ";
		sep2 = ": ";
	}  // useCatconProtocol()

	//-- Pre-Condition ----------------------------------------------------------
	// nothing
	//-- Post-Condition ---------------------------------------------------------
	// Splits a string on the given delimiter characters and returns the tokens
	//---------------------------------------------------------------------------
	private static String[] split(String str, String c) {
		List tokens = new ArrayList();
		StringTokenizer tokenizer = new StringTokenizer(str, c);

		while (tokenizer.hasMoreTokens()) {
			tokens.add(tokenizer.nextToken());
		}

		return (String[])tokens.toArray(new String[tokens.size()]);
	}  // split()

	//-- Pre-Condition ----------------------------------------------------------
	// nothing
	//-- Post-Condition ---------------------------------------------------------
	// Uploads a project file to the server.
	//---------------------------------------------------------------------------
	public void uploadProjectToServer(File file, String projectName, String projectPath, String formatName) throws TgCatConServerErrorException, TgMCatException, FileNotFoundException, IOException {
		// Compute the amount of data to load
		int nbBytes = (int)file.length();

		// The whole file is read into memory before connecting; its length is cast to int.
		FileInputStream fileIn = new FileInputStream(file);
		BufferedInputStream bfread =new BufferedInputStream(fileIn);

		// Put the data into a byte array.
		byte data[] = new byte[nbBytes];
		bfread.read(data);
		bfread.close();
		fileIn.close();

		// Initiate the connection to the remote catcon server
		softOpenSocketConnection();

		// Set catcon feedback to "on"
		out.println("FEEDBACK Y");
		// Each upload step is acknowledged in turn: feedback, then UPDATE_PROJECT with name and
		// path lines, then the format with T_MCATOBJ, then the byte count answered by READY, then
		// the raw bytes answered by OK.
		wait_for_status_response(STATUS_OK);

		// Send the UPDATE_PROJECT command
		out.print("UPDATE_PROJECT\n"+projectName+"\n"+projectPath+"\n");
		
		// A failed status ends the upload, with the server's message when it has one.
		try {
			wait_for_status_response(STATUS_OK);
		} catch(TgMCatException ex) {
			// purpose of the try/catch block is to provide a more appropriate error
			// message when the server returns one
			if(getErrorMessageFromServer()) {
				softCloseSocketConnection();
				throw new TgCatConServerErrorException(getLatestErrorMessage());
			}
			softCloseSocketConnection();
			throw ex;
		}

		// Send the file format
		out.print(formatName+"\n" + "T_MCATOBJ\n");
		
		try {
			wait_for_status_response(STATUS_OK);
		} catch(TgMCatException ex) {
			// purpose of the try/catch block is to provide a more appropriate error
			// message when the server returns one
			if(getErrorMessageFromServer()) {
				softCloseSocketConnection();
				throw new TgCatConServerErrorException(getLatestErrorMessage());
			}
			softCloseSocketConnection();
			throw ex;
		}

		// Send the number of bytes sent
		out.println(nbBytes);
		
		try {
			wait_for_status_response(STATUS_READY);
		} catch(TgMCatException ex) {
			// purpose of the try/catch block is to provide a more appropriate error
			// message when the server returns one
			if(getErrorMessageFromServer()) {
				softCloseSocketConnection();
				throw new TgCatConServerErrorException(getLatestErrorMessage());
			}
			softCloseSocketConnection();
			throw ex;
		}

		// Send the data
		OutputStream sktout = skt.getOutputStream();
		sktout.write(data);

		try {
			wait_for_status_response(STATUS_OK);
		} catch(TgMCatException ex) {
			// purpose of the try/catch block is to raise a more appropriate exception when the server returns one
			if(getErrorMessageFromServer()) {
				softCloseSocketConnection();
				throw new TgCatConServerErrorException(getLatestErrorMessage());
			}
			softCloseSocketConnection();
			throw ex;
		}

		// Turns feedback off and sends BYE, as two lines in one call.
		out.println("FEEDBACK N\nBYE");
		// BYE ends the session, so the connection is closed even when it is kept.
		closeConnection();
	}

	public void uploadProjectToServer(String filename, String projectName, String projectPath, String formatName) throws TgCatConServerErrorException, TgMCatException, FileNotFoundException, IOException {
		File file = new File(filename);
		uploadProjectToServer(file, projectName, projectPath, formatName);
	}
};
