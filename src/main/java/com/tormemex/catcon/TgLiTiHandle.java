package com.tormemex.catcon;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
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
 * The class that contains all beef for dealing with Tormemex Catcon LiTi
 * Server instances
 */
public class TgLiTiHandle {
    /*
     * Private constants for wait_for_status_response()
     */
    private final static int STATUS_OK = 1;
    private final static int STATUS_READY = 2;
    private final static int STATUS_ERROR = 3;

    /*
     * Class fields.
     */
    private boolean keepConnection;
    private int timeOut; // time out.
    private int nbServers; // Number of servers set up.
    private int currentServer; // Used to select an appropriate server.
    private Vector serverHosts; // Indexed list of hosts.
    private Vector serverPorts; // Indexed list of ports for each host.
    private Socket skt;
    private BufferedReader in;
    private PrintStream out;
    private String[] projectNames;
    /**
     * This is the server's 1-based current project, or -1 until project names are loaded.
     */
    private int currentProject;
    /**
     * This is assumed to be 3.0 until a server banner has been read.
     */
    private int verMajor = 3;
    private int verMinor = 0;
    private String errorMsg = null;

    public TgLiTiHandle() {
        keepConnection = false;
        // The default read timeout is 20000 ms, which is 20 seconds.
        this.timeOut = 20000; // in milliseconds
        this.nbServers = 0;
        // -1 makes the first updateCurrentServer() pick a time-based starting server.
        this.currentServer = -1;
        this.serverHosts = new Vector();
        this.serverPorts = new Vector();
        this.skt = null;
        this.projectNames = null;
        this.currentProject = -1;
    }

    /*
     * close the socket when the object is garbage collected (although this
     * cannot be guaranteed)
     */
    protected void finalize() throws Throwable {
        // Finalization only closes the connection, and the JVM may never run it.
        closeConnection();
        return;
    }
    

    /**
     * Not implemented; always throws a TgLiTiException.
     */
    public void setConfig(String clientConfigString,
            String configDirPath /* not used */) throws Exception {
        throw new TgLiTiException("setConfig() not implemented");
    }

    /**
     * Read a string to set up all servers.
     * 
     * <P>
     * The string is in the form: host_1:port_1[;host_n:port_n]. It is a
     * semicolon-separated list of server entries, in which each server entry is
     * of host:port format.
     * 
     * @param clientConfigString
     *            Is a string in the format above.
     * @param keepConnection
     *            Keep opensocketConnection passive/alive
     * @param timeOut
     *            Maximum amount of time (in milliseconds) to wait for a
     *            response from a hostname during an operation. The default time
     *            out is 20,000 (20 seconds).
     */
    public void setConfig(String clientConfigString, boolean keepConnection,
            int timeOut) throws Exception {
        String[] serverEntry;
        int index;

        /*
         * Break up the string into its host:port entries.
         */
        serverEntry = split(clientConfigString, ";");
        // split never returns null. An empty or delimiter-only string produces zero entries and
        // the exception below.
        if (serverEntry != null && serverEntry.length > 0) {
            /*
             * Grab each of the server entry lines.
             */
            for (index = 0; index < serverEntry.length; index++) {
                String aServerEntry = serverEntry[index];

                int n = aServerEntry.indexOf(':');
                // Entries without a ':', or with ':' first, are skipped without error.
                if (n > 0) {
                    // A non-numeric port makes parseInt throw, and servers added from earlier
                    // entries remain in the list.
                    addServer(aServerEntry.substring(0, n), Integer
                            .parseInt(aServerEntry.substring(n + 1)));
                }
            }
            /*
             * Update keep open socket connection option and timeout
             */
            setKeepConnection(keepConnection);
            // These settings are applied only after at least one entry was parsed.
            setTimeout(timeOut);
        } else {
            throw new TgLiTiException("Error parsing clientConfigString");
        }
        return;
    }

    /**
     * Add a server to our list of servers.
     * 
     * @param hostName
     *            A string with the host (machine) running the LiTi Server you
     *            wish to add to your list of servers.
     * @param port
     *            TCP port number that the LiTi Server listens on for client
     *            requests.
     */
    public void addServer(String hostName, int port) {
        // Hosts and ports are kept in parallel lists that share an index, and repeated calls
        // append to the existing lists.
        serverHosts.add(hostName);
        serverPorts.add(new Integer(port));
        nbServers++;

        return;
    }

    /**
     * Set the keep socket opened option to true or false.
     * 
     * <p>This option is useful when the Socket is being used by a client in 
     * constant manner, such as implementations of Catcon where extraction is 
     * done on a per line basis. By keeping the option enabled, you are saving 
     * on the overhead associated with opening and closing socket for each 
     * extraction call.
     */
    public void setKeepConnection(boolean keepConnection) {
        this.keepConnection = keepConnection;
    }

    /**
     * Set the timeout for the open socket connection.
     * 
     * <p>This is the amount of time the client waits to receive data from
     * the server.
     */
    public void setTimeout(int timeOut) {
        this.timeOut = timeOut;
    }

    /**
     * Disconnect from the server.
     * 
     * <p>Closes the socket connection and canges to null all relevant fields.
     */
    public void closeConnection() throws IOException {
        if (in != null)
            in.close();
        if (out != null)
            out.close();
        if (skt != null)
            skt.close();

        in = null;
        // The fields are cleared so that the next soft open makes a fresh connection. A second
        // call does nothing.
        out = null;
        skt = null;
    }
    
    
    /**
     * Get the number of LiTi projects loaded in the server.
     * 
     * @return int.
     */
    public int nbLiTis() {
        if (projectNames == null)
            return 0;
        return projectNames.length;
    }
    
    
    /**
     * Gets the number ({zero} indexed) LiTi project name.
     * @param number The specified LiTi project index.
     * @return String.
     * @throws Exception
     */
    public String getStrLiTi(int number) throws Exception {
        if (projectNames == null)
            return null;
        // The index is 0-based. Before project names are loaded this returns null, and an
        // out-of-range index throws.
        return projectNames[number];
    }

    /**
     * Gets the list of LiTi projects loaded in the server.
     * 
     * @return String[].
     */
    public String[] getAllProjectsList() throws TgLiTiException, IOException,
            Exception {
    	
        // The connection is opened only so that the project names load on first use. The cached
        // array itself is returned.
        softOpenSocketConnection();
        
        softCloseSocketConnection();
        return projectNames;
    }
    
    /**
     * The API call used to extract LiTi concepts and facts from a shot of text.
     * 
     * @param doc A TgLiTiInput object.
     * @return A TgLiTiResult object.
     * @see TgLiTiInput
     * @see TgLiTiResult
     */
    public TgLiTiResult ExtractLITIFacts(TgLiTiInput doc) throws Exception {
        // check if list servers is ok
        if (0 >= nbServers)
            throw new TgLiTiException("failover failed");

        // Both catch blocks rethrow unchanged. The inner finally makes sure the connection is
        // soft-closed on every exit path.
        try {
            softOpenSocketConnection();
            try {
                // The server protocol must be >= 3.7 (older servers
                // don't support this method)
                if (verMajor < 3 || (verMajor == 3 && verMinor < 7))
                    throw new TgLiTiException(
                            "ExtractLITIFacts only works with Catcon Server "
                                    + "version 3.7 and above");

                // At least one project must be loaded
                if (currentProject == -1)
                    throw new TgLiTiException("No LiTi projects Loaded.");

                // Build the request configuration
                StringBuffer request = new StringBuffer();

                // Document format (RAW_TEXT, HTML, etc.)
                request.append("SET_DOCUMENT_FORMAT ");
                request.append(doc.mFormat);
                request.append("\n");
                
                // Document encoding
                request.append("SET_DOCUMENT_ENCODING UTF-8\n");
                

                // Document name
                if (doc.mDocName != null) {
                    request.append("SET_DOCUMENT_NAME ");
                    request.append(doc.mDocName);
                    request.append("\n");
                }
                
                // Word concordance
                request.append("SET_LITI_WORD_CONCORDANCE " + doc.mWordConcordance
                        + "\n");
                
                // Character concordance
                request.append("SET_LITI_CHAR_CONCORDANCE " + doc.mCharConcordance
                        + "\n");
                
                // Match type
                request.append("SET_LITI_MATCH_TYPE " + doc.mMatchType + "\n");
                
                // Longest match
                if (doc.mLongestMatch) {
                    request.append("SET_LITI_LONGEST_MATCH_TYPE 1\n");
                } else {
                    request.append("SET_LITI_LONGEST_MATCH_TYPE 0\n");
                }

                // RemoveDuplicates
                if (doc.mRemoveDuplicates) {
                    request.append("SET_LITI_REMOVE_DUPLICATE_PREDICATES Y\n");
                } else {
                    request.append("SET_LITI_REMOVE_DUPLICATE_PREDICATES N\n");
                }

                // SetWithConcordance
                if (doc.mWithConcordance) {
                    request.append("SET_LITI_WITH_CONCORDANCE Y\n");
                } else {
                    request.append("SET_LITI_WITH_CONCORDANCE N\n");
                }

                // Canonical labels
                if (verMajor > 3 || (verMajor == 3 && verMinor >= 15)) {
                    if (doc.mCanonicalLabel) {
                        request.append("SET_LITI_OUTPUT_CANONICAL_LABEL Y\n");
                    } else {
                        request.append("SET_LITI_OUTPUT_CANONICAL_LABEL N\n");
                    }
                }
                
                // GetOriginalTerm
                if (verMajor > 3 || (verMajor == 3 && verMinor >= 16)) {
                    char method_enabled = 'N';
                    if (doc.mGetOrigTerms) {
                        method_enabled = 'Y';
                    }
                    request.append("SET_GET_LITI_ORIGINAL_TERMS "
                            + method_enabled + "\n");
                }

                // Text
                byte[] bText = doc.mText.getBytes("UTF-8");
                // The size sent is the UTF-8 byte length, not the character count. For example,
                // "café" is 4 chars but 5 bytes, so DOCUMENT$ 5 is sent.
                request.append("DOCUMENT$ ");
                request.append(bText.length);
                request.append("\n");

                // Send config and text
                print(request.toString());
                // The raw text follows the header immediately with no trailing newline, so the
                // server reads exactly the announced byte count.
                out.write(bText, 0, bText.length);
                
                String[] projList = doc.getProjectList();
                
                // When no list of projects is passed use current LiTi Project
                if(projList == null || projList.length == 0)
                {
                	projList = new String[1];
                	// currentProject holds the server's 1-based project number, so one is
                	// subtracted to index the 0-based array. A current project of 2 selects
                	// projectNames[1].
                	projList[0] = projectNames[currentProject - 1];
                	
                }
                
                
                

                // Request LiTi fact extraction
                TgLiTiResult result = new TgLiTiResult(projList, bText, (String) serverHosts.get(currentServer), (Integer) serverPorts.get(currentServer));
                
                // The document is uploaded once and then extracted against each listed project in
                // turn, all within the same connection.
                for(int proj_i=0;proj_i<projList.length;proj_i++)
                {
                	String current_proj_name = projList[proj_i];
                	boolean found_proj = false;
                	int proj_index = -1;
                	
                	// Doing this here to optimize extraction time.
                	for(int j=0;j<projectNames.length; j++)
                	{
                		if(current_proj_name.equals(projectNames[j]))
                		{
                			found_proj = true;
                			// Projects are selected on the server by 1-based number. The first
                			// name in projectNames is sent as SET_LITI_PROJECT 1.
                			proj_index = j+1;
                			break;
                		}
                	}
                	
                	// An unknown name aborts the whole call, including projects already extracted
                	// earlier in the loop.
                	if(!found_proj)
                	{
                		throw new TgLiTiException("The project \""+current_proj_name+"\" is not loaded on the server"); 
                	}
                	
                	result.setCurrentProject(current_proj_name);
                	
                	// Set current project to current_proj_name
                	print("SET_LITI_PROJECT "+proj_index+"\n");
                	// Extract LiTi Facts from current project
                	if(verMajor > 3 || (verMajor == 3 && verMinor >= 15))
                	{
                		// Servers at 3.15 or later send FULLPATH, INFO, optional CANONICAL and,
                		// from 3.16, ORIGINAL_TERM lines. The older parser expects none of them.
                		extractLiTiFacts(result);
                	}
                	else
                	{
                		extractLiTiFacts_old(result);
                	}
                }

                

                return result;
            } catch (Exception e) {
                throw (e);
            }
            finally {
                softCloseSocketConnection();
            }
        } // end of try
        catch (Exception e) {
            throw (e);
        }
    }
    
    
    /**
     * This is an internal method to process the response from 
     * ExtractLITIFacts and add the results to the result set.
     * 
     * @param result
     * @throws Exception
     */
    private void extractLiTiFacts(TgLiTiResult result) throws Exception {
        String input;
        int num_results, num_args;
        int c_start, c_end, w_start, w_end;
        String fact, matched, context, fullpath;
        String arg_type, arg_string;
        String concept_type, concept_match, concept_info;
        String orig_term;
        
        // Request extraction of LiTi facts on the current project
        print("EXTRACT_LITI_FACTS\n");
        // The reply is: NB_RESULTS, then one block per fact, then NB_RESULTS again for concepts,
        // then an optional ENCODING/SYNONYM_TEXT pair and the concept blocks. Any line out of this
        // order throws.
        input = readLine();
                // Get number of predicates extracted
                if (!input.startsWith("NB_RESULTS: "))
                    throw new TgLiTiException("Malformed protocol response");
                // The offset 12 is the length of "NB_RESULTS: ", so "NB_RESULTS: 3" yields 3.
                num_results = Integer.parseInt(input.substring(12));

                // For each fact match
                for (int i = 0; i < num_results; i++) {
                    // Match
                    input = readLine();
                    if (!input.startsWith("RESULT: "))
                        throw new TgLiTiException("Malformed protocol response");

                    // CharPos
                    input = readLine();
                    if (!input.startsWith("\tCHAR_POS: "))
                        throw new TgLiTiException("Malformed protocol response");
                    int idx = input.indexOf('-');
                    if (idx == -1)
                        throw new TgLiTiException("Malformed protocol response");
                    // The position range is split at the first '-'. Offset 11 skips the tab and
                    // "CHAR_POS: ", so "\tCHAR_POS: 5-12" gives 5 and 12.
                    c_start = Integer.parseInt(input.substring(11, idx));
                    c_end = Integer.parseInt(input.substring(idx + 1));

                    // WordPos
                    input = readLine();
                    if (!input.startsWith("\tWORD_POS: "))
                        throw new TgLiTiException("Malformed protocol response");
                    idx = input.indexOf('-');
                    if (idx == -1)
                        throw new TgLiTiException("Malformed protocol response");
                    w_start = Integer.parseInt(input.substring(11, idx));
                    w_end = Integer.parseInt(input.substring(idx + 1));

                    // Fact
                    input = readLine();
                    if (!input.startsWith("\tFACT: "))
                        throw new TgLiTiException("Malformed protocol response");
                    // Each substring offset equals the length of the prefix checked just above it,
                    // counting the leading tab. For example, "\tFACT: " is 7 characters.
                    fact = input.substring(7);

                    // Matched
                    input = readLine();
                    if (!input.startsWith("\tMATCH: "))
                        throw new TgLiTiException("Malformed protocol response");
                    matched = input.substring(8);

                    // Context
                    input = readLine();
                    if (!input.startsWith("\tCONTEXT: "))
                        throw new TgLiTiException("Malformed protocol response");
                    context = input.substring(10);

                    // Fullpath
                    input = readLine();
                    if (!input.startsWith("\tFULLPATH: "))
                        throw new TgLiTiException("Malformed protocol response");
                    fullpath = input.substring(11);
                    
                    // Skip one line
                    input = readLine();

                    // NbArgs
                    input = readLine();
                    if (!input.startsWith("NB_ARGS: "))
                        throw new TgLiTiException("Malformed protocol response");
                    // This is the count of ARG_TYPE/ARG_STRING line pairs that follow for this
                    // fact. When it is zero, the next line starts the next fact.
                    num_args = Integer.parseInt(input.substring(9));

                    // Add it to internal catcon result object
                    int fact_idx = result.addMatchedFact(matched, fact, c_start,
                            c_end, w_start, w_end);

                    // Set fact's context
                    result.setContextMatchedFact(fact_idx, context);
                    
                    // Set fact fulpath
                    result.setTypePathMatchedFact(fact_idx, fullpath);

                    // Set fact's NbArgs
                    result.setNbArgsMatchedFact(fact_idx, num_args);

                    // For each argument
                    for (int j = 0; j < num_args; j++) {
                        // ArgType
                        input = readLine();
                        if (!input.startsWith("\tARG_TYPE: "))
                            throw new TgLiTiException(
                                    "Malformed protocol response");
                        // 10 + 1 is the tab plus "ARG_TYPE: ", and the 12 + 1 below is the tab
                        // plus "ARG_STRING: ".
                        arg_type = input.substring(10 + 1);

                        // ArgString
                        input = readLine();
                        if (!input.startsWith("\tARG_STRING: "))
                            throw new TgLiTiException(
                                    "Malformed protocol response");
                        arg_string = input.substring(12 + 1);

                        // Add arg fact to curr fact
                        result.addArgMatchedFact(fact_idx, arg_type, arg_string);
                    } // end for each arg
                } // end for each fact match

                // Get the number of concepts
                input = readLine();
                if (!input.startsWith("NB_RESULTS: "))
                    throw new TgLiTiException("Malformed protocol response");
                num_results = Integer.parseInt(input.substring(12));
                
                // Get the encoding and, if present, the synonym text
                if(verMajor > 3 || (verMajor == 3 && verMinor >= 16))
                {
                	// From 3.16, an ENCODING line follows the concept count, but only when that
                	// count is non-zero.
                	if(num_results >0)
                	{
                		// Get ENCODING
                		input = readLine();
		                if (!input.startsWith("ENCODING: "))
		                    throw new TgConceptException(
		                            "Malformed protocol response");
		                String encoding = input.substring(10);
		                
		                // If encoding is not __TG_ZQX__
		                if(!encoding.equals("__TG_ZQX__"))
		                {
		                	// A SYNONYM_TEXT line is present only when the encoding differs from
		                	// the marker compared above. When they are equal, the concept blocks
		                	// start immediately.
		                	input = readLine();
		                	if (!input.startsWith("SYNONYM_TEXT: "))
			                    throw new TgConceptException(
			                            "Malformed protocol response");
			                // Offset 14 is the length of "SYNONYM_TEXT: ".
			                result.setDocText(input.substring(14), encoding);
		                }
                	}
                	
                }

                // For each concept match
                for (int i = 0; i < num_results; i++) {
                    // Concept
                    input = readLine();
                    if (!input.startsWith("CONCEPT "))
                        throw new TgLiTiException("Malformed protocol response");

                    // CharPos
                    input = readLine();
                    if (!input.startsWith("\tCHAR_POS: "))
                        throw new TgLiTiException("Malformed protocol response");
                    int idx = input.indexOf('-');
                    if (idx == -1)
                        throw new TgLiTiException("Malformed protocol response");
                    c_start = Integer.parseInt(input.substring(11, idx));
                    c_end = Integer.parseInt(input.substring(idx + 1));

                    // WordPos
                    input = readLine();
                    if (!input.startsWith("\tWORD_POS: "))
                        throw new TgLiTiException("Malformed protocol response");
                    idx = input.indexOf('-');
                    if (idx == -1)
                        throw new TgLiTiException("Malformed protocol response");
                    w_start = Integer.parseInt(input.substring(11, idx));
                    w_end = Integer.parseInt(input.substring(idx + 1));

                    // Type
                    input = readLine();
                    if (!input.startsWith("\tTYPE: "))
                        throw new TgLiTiException("Malformed protocol response");
                    concept_type = input.substring(7);

                    // Match
                    input = readLine();
                    if (!input.startsWith("\tMATCH: "))
                        throw new TgLiTiException("Malformed protocol response");
                    concept_match = input.substring(8);

                    // Character positions of the canonical form
                    int canon_start = 0;
                    int canon_end = 0;
                    
                    // Canonical or Info
                    String canon_match = "";
                    // The CANONICAL block is optional. When it is absent, this same line must
                    // already be the INFO line, and the canonical form stays "" with positions
                    // 0-0.
                    input = readLine();
                    if (input.startsWith("\tCANONICAL: ")) {
                        canon_match = input.substring(12);
                        // CharPos
                        input = readLine();
                        if (!input.startsWith("\tCHAR_POS: "))
                            throw new TgLiTiException(
                                    "Malformed protocol response");
                        idx = input.indexOf('-');
                        if (idx == -1)
                            throw new TgLiTiException(
                                    "Malformed protocol response");
                        canon_start = Integer.parseInt(input.substring(11, idx));
                        canon_end = Integer.parseInt(input.substring(idx + 1));

                        // WordPos
                        input = readLine();
                        if (!input.startsWith("\tWORD_POS: "))
                            throw new TgLiTiException(
                                    "Malformed protocol response");
                        idx = input.indexOf('-');
                        if (idx == -1)
                            throw new TgLiTiException(
                                    "Malformed protocol response");
                        w_start = Integer.parseInt(input.substring(11, idx));
                        w_end = Integer.parseInt(input.substring(idx + 1));
                        
                        
                        // This reads the line after the canonical block, so the INFO check below
                        // applies on both paths.
                        input = readLine();
                    }

                    if (!input.startsWith("\tINFO: "))
                        throw new TgLiTiException("Malformed protocol response");
                    concept_info = input.substring(7);
                    
                    //Fulpath
                    input = readLine();
                    if (!input.startsWith("\tFULLPATH: "))
                        throw new TgLiTiException("Malformed protocol response");
                    fullpath = input.substring(11);
                    
                    // Original term
                    orig_term = TgCatConServerHelper.NO_ORIG_TERM;
                    // Before 3.16 no ORIGINAL_TERM line is sent, and the marker default above is
                    // stored instead.
                    if(verMajor > 3 || (verMajor == 3 && verMinor >= 16))
                    {
                    	 input = readLine();
                         if (!input.startsWith("\tORIGINAL_TERM: "))
                             throw new TgLiTiException("Malformed protocol response");
                         // Offset 16 is the tab plus "ORIGINAL_TERM: ".
                         orig_term= input.substring(16);
                    }

                    // Add new concept
                    int concept_idx = result.addMatchedConcept(concept_type,
                            concept_match, c_start, c_end);

                    // Set concept info
                    result.setInfoMatchedConcept(concept_idx, concept_info);
                    
                    // Set concept canonical form
                    result.setCanonicalFormMatchedConcept(concept_idx,
                            canon_match, canon_start, canon_end);
                    
                    // Set concept fullpath
                    result.setTypePathMatchedConcept(concept_idx, fullpath);
                    
                    // Set concept original term
                    result.setOriginalTermMatchedConcept(concept_idx, orig_term);
                }

                // Report any error messages from the server
                if (getErrorMessageFromServer()) {
                    // The error check runs only after the whole reply is consumed, so the
                    // GET_ERROR answer is not mistaken for result lines.
                    throw new TgCatConServerErrorException(
                            getLatestErrorMessage());
                }
            }
    
    /**
     * This is an internal method to process the response from 
     * ExtractLITIFacts and add the results to the result set.
     * 
     * @param result
     * @throws Exception
     */
    private void extractLiTiFacts_old(TgLiTiResult result) throws Exception {
    	String input;
        int num_results, num_args;
        int c_start, c_end, w_start, w_end;
        String fact, matched, context;
        String arg_type, arg_string;
        String concept_type, concept_match;
        
        // Request extraction of LiTi facts on the current project
        print("EXTRACT_LITI_FACTS\n");
        // The old protocol omits FULLPATH, INFO, CANONICAL, ENCODING and ORIGINAL_TERM. Concepts
        // carry only type, match and positions.
        input = readLine();
                // Get number of predicates extracted
                if (!input.startsWith("NB_RESULTS: "))
                    throw new TgLiTiException("Malformed protocol response");
                num_results = Integer.parseInt(input.substring(12));

                // For each fact match
                for (int i = 0; i < num_results; i++) {
                    // Match
                    input = readLine();
                    if (!input.startsWith("RESULT: "))
                        throw new TgLiTiException("Malformed protocol response");

                    // CharPos
                    input = readLine();
                    if (!input.startsWith("\tCHAR_POS: "))
                        throw new TgLiTiException("Malformed protocol response");
                    int idx = input.indexOf('-');
                    if (idx == -1)
                        throw new TgLiTiException("Malformed protocol response");
                    c_start = Integer.parseInt(input.substring(11, idx));
                    c_end = Integer.parseInt(input.substring(idx + 1));

                    // WordPos
                    input = readLine();
                    if (!input.startsWith("\tWORD_POS: "))
                        throw new TgLiTiException("Malformed protocol response");
                    idx = input.indexOf('-');
                    if (idx == -1)
                        throw new TgLiTiException("Malformed protocol response");
                    w_start = Integer.parseInt(input.substring(11, idx));
                    w_end = Integer.parseInt(input.substring(idx + 1));

                    // Fact
                    input = readLine();
                    if (!input.startsWith("\tFACT: "))
                        throw new TgLiTiException("Malformed protocol response");
                    fact = input.substring(7);

                    // Matched
                    input = readLine();
                    if (!input.startsWith("\tMATCH: "))
                        throw new TgLiTiException("Malformed protocol response");
                    matched = input.substring(8);

                    // Context
                    input = readLine();
                    if (!input.startsWith("\tCONTEXT: "))
                        throw new TgLiTiException("Malformed protocol response");
                    context = input.substring(10);

                    // Skip one line
                    input = readLine();

                    // NbArgs
                    input = readLine();
                    if (!input.startsWith("NB_ARGS: "))
                        throw new TgLiTiException("Malformed protocol response");
                    num_args = Integer.parseInt(input.substring(9));

                    // Add it to internal catcon result object
                    int fact_idx = result.addMatchedFact(matched, fact, c_start,
                            c_end, w_start, w_end);

                    // Set fact's context
                    result.setContextMatchedFact(fact_idx, context);

                    // Set fact's NbArgs
                    result.setNbArgsMatchedFact(fact_idx, num_args);

                    // For each argument
                    for (int j = 0; j < num_args; j++) {
                        // ArgType
                        input = readLine();
                        if (!input.startsWith("\tARG_TYPE: "))
                            throw new TgLiTiException(
                                    "Malformed protocol response");
                        arg_type = input.substring(10 + 1);

                        // ArgString
                        input = readLine();
                        if (!input.startsWith("\tARG_STRING: "))
                            throw new TgLiTiException(
                                    "Malformed protocol response");
                        arg_string = input.substring(12 + 1);

                        // Add arg fact to curr fact
                        result.addArgMatchedFact(fact_idx, arg_type, arg_string);
                    } // end for each arg
                } // end for each fact match

                // Get the number of concepts
                input = readLine();
                if (!input.startsWith("NB_RESULTS: "))
                    throw new TgLiTiException("Malformed protocol response");
                // The concept count is followed directly by the concept blocks, with no ENCODING
                // line in this protocol.
                num_results = Integer.parseInt(input.substring(12));

                // For each concept match
                for (int i = 0; i < num_results; i++) {
                    // Concept
                    input = readLine();
                    if (!input.startsWith("CONCEPT "))
                        throw new TgLiTiException("Malformed protocol response");

                    // CharPos
                    input = readLine();
                    if (!input.startsWith("\tCHAR_POS: "))
                        throw new TgLiTiException("Malformed protocol response");
                    int idx = input.indexOf('-');
                    if (idx == -1)
                        throw new TgLiTiException("Malformed protocol response");
                    c_start = Integer.parseInt(input.substring(11, idx));
                    c_end = Integer.parseInt(input.substring(idx + 1));

                    // WordPos
                    input = readLine();
                    if (!input.startsWith("\tWORD_POS: "))
                        throw new TgLiTiException("Malformed protocol response");
                    idx = input.indexOf('-');
                    if (idx == -1)
                        throw new TgLiTiException("Malformed protocol response");
                    w_start = Integer.parseInt(input.substring(11, idx));
                    w_end = Integer.parseInt(input.substring(idx + 1));

                    // Type
                    input = readLine();
                    if (!input.startsWith("\tTYPE: "))
                        throw new TgLiTiException("Malformed protocol response");
                    concept_type = input.substring(7);

                    // Match
                    input = readLine();
                    if (!input.startsWith("\tMATCH: "))
                        throw new TgLiTiException("Malformed protocol response");
                    concept_match = input.substring(8);

                    // Add new concept
                    result.addMatchedConcept(concept_type,
                            concept_match, c_start, c_end);
                }

                // Report any error messages from the server
                if (getErrorMessageFromServer()) {
                    throw new TgCatConServerErrorException(
                            getLatestErrorMessage());
                }
            }


    
    
    /**
     * Gets a list of concepts from the LiTi server
     * 
     * @param doc Input whose project list selects the projects to query.
     * @return TgLiTiResult.
     */
    public TgLiTiResult getAllConceptsList(TgLiTiInput doc) throws TgMCatException, IOException, Exception
    {
    	 // The version fields are valid only after a connection has read the banner, so the
    	 // connection is opened before the check.
    	 softOpenSocketConnection();
    	 
    	// The server protocol must be >= 3.12 (older servers
        // don't support this method)
        if (verMajor < 3 || (verMajor == 3 && verMinor < 12))
            throw new TgLiTiException(
                    "getAllConceptsList() method requires Catcon Server "
                            + "version 3.12 or greater");
        
        String[] projList = doc.getProjectList();
        
        // At least one project must be loaded
        if (currentProject <= 0)
            throw new TgLiTiException("No projects loaded");
        
        // When no list of projects is passed use current LiTi Project
        if(projList == null || projList.length == 0)
        {
        	projList = new String[1];
        	// currentProject is the 1-based number reported by the server.
        	projList[0] = projectNames[currentProject - 1];
        	
        }
        
        // No document text is involved in listing, so the result is built with null text.
        TgLiTiResult result = new TgLiTiResult(projList, null, (String) serverHosts.get(currentServer), (Integer) serverPorts.get(currentServer));
        
        for(int proj_i=0;proj_i<projList.length;proj_i++)
        {
        	String current_proj_name = projList[proj_i];
        	boolean found_proj = false;
        	int proj_index = -1;
        	
        	// Doing this here to optimize extraction time.
        	for(int j=0;j<projectNames.length; j++)
        	{
        		if(current_proj_name.equals(projectNames[j]))
        		{
        			found_proj = true;
        			// The server numbers projects from 1.
        			proj_index = j+1;
        			break;
        		}
        	}
        	
        	if(!found_proj)
        	{
        		throw new TgLiTiException("The project \""+projList[proj_i]+"\" is not loaded on the server"); 
        	}
        	
        	// Set current project to current_proj_name
        	out.println("SET_LITI_PROJECT "+proj_index);
        	result.setCurrentProject(current_proj_name);
        	
            get_concepts(result);
        }
        softCloseSocketConnection();
    	
    	return result;
    }
    
    /**
     * Helper method to grab the list of concepts for the current project.
     */
    private void get_concepts(TgLiTiResult result) throws TgLiTiException,
        TgCatConServerErrorException, IOException, Exception {
        String input;
        int number, idx;

        // Request the list of concepts for the loaded project.
        out.println("SET_DOCUMENT_ENCODING UTF-8\n" +"LIST_LITI_CONCEPTS");
        input = readLine();
        if (!input.startsWith("NB_CONCEPTS:")) {
            throw new TgLiTiException("Incorrect response from server");
        }
        // The check covers only "NB_CONCEPTS:" (12 chars). Offset 13 also skips the space after
        // it, so "NB_CONCEPTS: 40" yields 40.
        number = Integer.parseInt(input.substring(13));

        for (int i = 0; i < number; i++) {
            input = readLine();
            // List lines have the form "<n>. <name>", and the name starts two characters after the
            // first '.'. So "3. Person" gives "Person".
            idx = input.indexOf('.');
            result.addToConceptList(input.substring(idx+2));
        }
        
        // Report any error messages from the server
        if (getErrorMessageFromServer()) {
            throw new TgCatConServerErrorException(getLatestErrorMessage());
        }
    }

    
    /**
     * Gets a list of facts from the LiTi server
     * 
     * @param doc Input whose project list selects the projects to query.
     * @return TgLiTiResult.
     */
    public TgLiTiResult getAllFactsList(TgLiTiInput doc) throws TgMCatException, IOException, Exception {
        softOpenSocketConnection();

        // The server protocol must be >= 3.12 (older servers
        // don't support this method)
        if (verMajor < 3 || (verMajor == 3 && verMinor < 12))
            throw new TgLiTiException(
                    "getAllConceptsList() method requires Catcon Server "
                            + "version 3.12 or greater");
        
        String[] projList = doc.getProjectList();
        
        // At least one project must be loaded
        if (currentProject <= 0)
            throw new TgLiTiException("No projects loaded");
        
        // When no list of projects is passed use current LiTi Project
        if(projList == null || projList.length == 0)
        {
        	projList = new String[1];
        	projList[0] = projectNames[currentProject - 1];
        	
        }
        
        TgLiTiResult result = new TgLiTiResult(projList, null, (String) serverHosts.get(currentServer), (Integer) serverPorts.get(currentServer));
        
        for(int proj_i=0;proj_i<projList.length;proj_i++)
        {
        	String current_proj_name = projList[proj_i];
        	boolean found_proj = false;
        	int proj_index = -1;
        	
        	// Doing this here to optimize extraction time.
        	for(int j=0;j<projectNames.length; j++)
        	{
        		if(current_proj_name.equals(projectNames[j]))
        		{
        			found_proj = true;
        			proj_index = j+1;
        			break;
        		}
        	}
        	
        	if(!found_proj)
        	{
        		throw new TgLiTiException("The project \""+projList[proj_i]+"\" is not loaded on the server"); 
        	}
        	
        	// Set current project to current_proj_name
        	out.println("SET_LITI_PROJECT "+proj_index);
        	result.setCurrentProject(current_proj_name);
        	
            get_facts(result);
        }
        softCloseSocketConnection();
        
        return result;
    }

    
    /**
     * When this command is issued, all of the facts for the currently selected
     * project are added to the result. Before issuing this command, a project
     * must be already loaded.
     */
    private void get_facts(TgLiTiResult result) throws TgLiTiException,
        TgCatConServerErrorException, IOException, Exception {
        
        String input;

        // Request the list of facts for the loaded project.
        out.println("SET_DOCUMENT_ENCODING UTF-8\n" +"LIST_LITI_PREDICATES");
        
        input = readLine();
        if (!input.startsWith("NB_PREDICATES: ")) {
            throw new TgLiTiException("Incorrect response from server");
        }

        // Offset 15 is the length of "NB_PREDICATES: ".
        int number = Integer.parseInt(input.substring(15));
        for (int i = 0; i < number; i++) {
            input = readLine();
            int idx = input.indexOf('.');
           result.addToFactList(input.substring(idx+2));
        }
        
        // Report any error messages from the server
        if (getErrorMessageFromServer()) {
            throw new TgCatConServerErrorException(getLatestErrorMessage());
        }
    }
    
    /**
     * Not implemented; always returns null.
     */
    public String textProcess(TgLiTiInput doc)
            throws Exception {
        
        return null;
    }
    
    /**
     * Returns the server protocol major version number
     */
    public int getProtocolVersionMajor()
    {
    	try
    	{
    		// Connecting is needed only to read the banner. On failure the trace is printed and
    		// the previous version is returned.
    		softOpenSocketConnection();
            softCloseSocketConnection();
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	
        return verMajor;
    }
    
    /**
     * Returns the server protocol minor version number
     */
    public int getProtocolVersionMinor()
    {
    	try
    	{
    		softOpenSocketConnection();
            softCloseSocketConnection();
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	
        return verMinor;
    }

    /**
     * Returns the last error message received from the server and clears it.
     */
    public String getLatestErrorMessage()
    {
    	if((verMajor > 3) || (verMajor == 3 && verMinor >= 5))
    	{
	    	// Reading the message clears it, so a second call returns the "No new error messages"
	    	// text.
	    	String error = errorMsg;
			if(error==null || error.length() == 0)
			{
				error = "No new error messages\n";
			}
	
			errorMsg = null;
			return error;
    	}
    	else
    	{
    		return "TgLiTiHandle.getLatestErrorMessage() only works with protocol versions 3.5 and above.\n";
    	}
    }

    /**
     * Send GET_ERROR command to the server and parse the response.
     * 
     * <P>If the response contains any information, it is stored in
     * the @errorMsg private member variable, and the method returns
     * true, false otherwise.
     * 
     * <p>The protocal version in use must be 3.5 or higher to use
     * this method.
     * 
     * @see getLatestErrorMessage
     */
    private boolean getErrorMessageFromServer() throws IOException
    {
		int moreInput = 1;
		String input="";

		// Below protocol 3.5, nothing is sent and false is returned, leaving errorMsg unchanged.
		if((verMajor > 3) || ((verMajor == 3) && (verMinor >= 5)))
		{
	    	errorMsg = "";
	    	// println appends its own newline after the embedded one, so an extra empty line
	    	// follows GET_ERROR.
	    	out.println("GET_ERROR\n");
	    	while (moreInput==1) {
	    		input = in.readLine();
		    	// Every line up to one starting with END_MSG is collected. An immediate END_MSG
		    	// means there is no error.
		    	if (!input.startsWith("END_MSG")) {
		    		errorMsg += input + "\n";
		    	} else {
		    		moreInput = 0;
		    	}
	    	}
	    	// True means the server returned at least one line before END_MSG. The text stays in
	    	// errorMsg until getLatestErrorMessage() clears it.
	    	if(errorMsg.length() > 0)
	    	{
	    		return true;
	    	}
		}
		
		return false;
    }

    
    /**
     * Reload all previously loaded projects.
     * 
     * <P>Returns 1 on success; throws an exception on failure.
     */
    public int reloadAllProjects() throws Exception {
        // check if list servers is ok
        if (0 >= nbServers)
            throw new TgLiTiException("failover failed");

        try {
            softOpenSocketConnection();

            // Request a reload of all projects
            print("RELOAD_PROJECTS\n");
            
            // Check for any error messages
            if(getErrorMessageFromServer())
            {
            	throw new TgCatConServerErrorException(getLatestErrorMessage());
            }
            
            // 1 is returned only on success; every failure throws.
            return 1;
        } // end of try
        catch (Exception e) {
            throw (e);
        }
        finally {
            softCloseSocketConnection();
        }
    }
    
    

    /**
     * Print a single string out to the LiTi server.
     * 
     * @param arg The string to send to the LiTi server.
     */
    private void print(String arg) {
        try {
    		// Commands are always encoded as UTF-8 here, whereas out.println/out.print use the
    		// PrintStream's platform default charset.
    		byte[] bText = arg.getBytes("UTF-8");
    		// Any exception while writing is discarded. A broken connection shows up only at the
    		// next read.
    		out.write(bText,0,bText.length);
        } catch (Exception e) {
        }
    }

    /**
     * Read and return a single line of data from the LiTi server.
     */
    private String readLine() throws IOException {
        return in.readLine();
    }

    // /////////////////////////////////////////////////////////////////////////
    // //////////////////// Below are helper methods //////////////////////////
    // /////////////////////////////////////////////////////////////////////////
    /** Update current server picked */
    private void updateCurrentServer() {
        // The first pick uses the clock to vary the starting server. For example, with 3 servers
        // at 1001 ms it picks 1001 % 3 = 2. Later picks rotate round-robin.
        if (currentServer < 0)
            currentServer = (int) (System.currentTimeMillis() % nbServers);
        else
            currentServer = (currentServer + 1) % nbServers;
    }

    /**
     * Open a socket connection with the next server, trying each server in
     * turn until one succeeds.
     */
    private void softOpenSocketConnection() throws IOException,
        TgLiTiException {
        // An existing, connected socket is reused only when out is still set, which is the case
        // when keepConnection left it open.
        boolean connected = false;

        // check if keep socket is opened, if so, just return socket
        if (null != skt && null != out)
            connected = skt.isConnected();

        if (connected)
            return;

        // Check that we have servers specified
        if (0 == nbServers)
            throw new TgLiTiException("No servers have been specified");

        // Each server is tried at most once per call, starting after the last one used.
        for (int i = 0; i < nbServers; i++) {
            // which server to try next
            updateCurrentServer();

            String host = (String) serverHosts.get(currentServer);
            int port = ((Integer) serverPorts.get(currentServer)).intValue();

            try {
                skt = new Socket(host, port);
                // Every read on this socket blocks for at most timeOut ms and then throws, so a
                // silent server cannot hang the caller.
                skt.setSoTimeout(timeOut);
                // Nagle is disabled so that short command lines are sent immediately instead of
                // being delayed.
                skt.setTcpNoDelay(true);
                in = new BufferedReader(new InputStreamReader(skt
                        .getInputStream(), "UTF-8"));
                out = new PrintStream(skt.getOutputStream());

                // Read and process the login banner
                readServerBanner();

                // Set the server to not give feedback
                this.print("FEEDBACK N\n");
                // Project names are fetched only once per handle and reused for all later
                // connections, even to other servers.
                if (projectNames == null) {
                    loadProjectNames();
                }
                // if connected break loop
                return;
            } catch (Exception e) {
            	// A failure on one server is printed, its connection closed, and the loop moves on
            	// to the next one.
            	e.printStackTrace();
            	closeConnection();
            }
        }

        // This is reached only when every configured server failed.
        throw new TgLiTiException("Couldn't connect to any servers");
    }

    /**
     * Decide whether to close the socket or not.
     */
    private void softCloseSocketConnection() throws IOException {
        // When keepConnection is set, the socket stays open for the next call. Otherwise every
        // public call connects and disconnects.
        if (keepConnection)
            return;
        closeConnection();
    }

    /**
     * Read the first couple of lines from the server that denote the server
     * banner and the protocol response.
     */
    private void readServerBanner() throws Exception {
        // The first line must match this banner exactly, or the connection is rejected.
        if (!readLine().equals("TORMEMEX categories/concepts server")) {
            throw new TgLiTiException(
                    "Server is not a Tormemex categories/LiTi server");
        }

        String input = readLine();
        if (!input.startsWith("Protocol version "))
            throw new TgLiTiException("Incorrect protocol syntax");

        // Handle 3.x protocol versions
        Matcher m;
        // Only "Protocol version 3.<n>" matching the whole line is accepted. Any other major
        // version throws below.
        Pattern p = Pattern.compile("Protocol version 3\\.(\\d+)");
        m = p.matcher(input);
        if (m.matches()) {
            verMajor = 3;
            verMinor = Integer.parseInt(m.group(1));
            // The banner ends with an OK status line, which must be consumed before any command is
            // sent.
            wait_for_status_response(STATUS_OK);
            return;
        }

        throw new TgMCatException("Wrong protocol version");
    }

    /**
     * Load the list of LiTi projects from the server.
     */
    private void loadProjectNames() throws Exception {
        String input;
        int number;

        // Servers older than 3.7 have no project list, so projectNames stays null and nbLiTis()
        // returns 0.
        if (!(verMajor >= 3 && (verMajor != 3 || verMinor >= 7))) {
            return;
        }

        // Request the list of porjects
        print("LIST_LITI_PROJECTS\n");

        // First line returned from server is the number of projects
        // followed by one line per project.
        input = readLine();
        if (!input.startsWith("NB_LITI_PROJECTS: ")) {
            throw new TgLiTiException("Incorrect protocol syntax");
        }

        // Parse the list of projects names
        number = Integer.parseInt(input.substring(18));
        // number 0 gives an empty array, and no CURRENT_LITI_PROJECT line is then read.
        projectNames = new String[number];

        for (int i = 0; i < number; i++) {
            input = readLine();
            int idx = input.indexOf('.');
            // Each line has the form "<n>. <name>". For example, "1. Sports" is stored as
            // "Sports".
            projectNames[i] = input.substring(idx + 2);
        }

        // Read the current project
        if (number != 0) {
            input = readLine();
            if (!input.startsWith("CURRENT_LITI_PROJECT")) {
                throw new TgLiTiException("Incorrect protocol syntax");
            }

            // Offset 22 assumes a separator of two characters after "CURRENT_LITI_PROJECT".
            // "CURRENT_LITI_PROJECT: 2" yields 2, which is used as a 1-based number.
            currentProject = Integer.parseInt(input.substring(22));
        }
        return;
    }

    /**
     * Wait for the server to send a status response indicating whether or not
     * the server failed or succeeded in some previous operation.
     */
    private void wait_for_status_response(int wait_for) throws IOException,
        TgLiTiException {
        String input;

        // Lines starting with '#' are skipped. Any other unexpected line throws at once.
        while ((input = readLine()) != null) {
            if (wait_for == STATUS_OK && input.equals("OK"))
                return;
            else if (wait_for == STATUS_READY && input.equals("READY")) {
                return;
            } else if (input.equals("ERROR")) {

                // ERROR counts as success only when ERROR is the awaited status. Otherwise it
                // becomes a "Remote error" exception.
                if (wait_for == STATUS_ERROR)
                    return;

                throw new TgLiTiException("Remote error");
            } else if (input.startsWith("#")) {
                // Comment line, we'll keep going around the while loop again
                continue;
            } else {
                throw new TgLiTiException("Incorrect protocol syntax");
            }
        }

        // The stream ended before the awaited status arrived.
        throw new TgLiTiException("Remote host closed connection");
    }

    /**
     * Split a string made up of multiple strings delimited by delim and return a
     * string array.
     * 
     * @param str
     *            The string to process.
     * @param delim
     *            The delimiter between strings.
     * @return An array of strings.
     */
    private static String[] split(String str, String delim) {
        List results = new ArrayList();
        // StringTokenizer drops empty tokens, so "a:1;;b:2" gives two entries, and an empty string
        // gives none.
        StringTokenizer st = new StringTokenizer(str, delim);

        while (st.hasMoreTokens()) {
            results.add(st.nextToken());
        }

        return ((String[]) results.toArray(new String[results.size()]));
    }
    
    
    /**
     * Uploads the specified L binary file to the LI server.
     * 
     * <p>This method requires that the CatCon LI server is 3.9 or greater.
     * 
     * <p>The file is uploaded onto the server as the specified project name.
     * 
     * <p>This updated file is then used by the server to do extraction.
     * 
     * @param project_file A File class pointing to the actual file to be
     * uploaded.
     * @param proj_name A user specified project name as this the
     * name that the server will upload the project as.
     * @param proj_type This is the project type of the uploaded file.
     * @param proj_path (Optional) This is the full path given to the LiTi
     * project. When no path is given to the project, the default path is the
     * project name.
     * @throws TgCatConServerErrorException when the server reports an error.
     * @throws TgLiTiException when there is an unexpected error in the Java
     * client code, such as no servers were specified
     * @throws FileNotFoundException when the project file passed as parameter
     * does not exist.
     * @throws IOException if an I/O error occurs
     */
    public void uploadProjectToServer(File project_file, String proj_name, 
            String proj_type, String proj_path)
    	throws TgCatConServerErrorException, TgLiTiException, FileNotFoundException, IOException
    {
    	softOpenSocketConnection();
    	
    	// The server protocol must be >= 3.9 (older servers
        // don't support this method)
        if (verMajor < 3 || (verMajor == 3 && verMinor < 9)) {
            // The socket is closed (unless kept open) before throwing, because this check runs
            // after connecting, which was needed to learn the version.
            softCloseSocketConnection();
            throw new TgLiTiException("The version of SAS Content " +
            		"Categorization Server that you are using does not support " +
            		"uploading LI binaries.");
        }

		// Get the size of the file
		int len=0;
		// The file length is narrowed to int, and the whole file is held in one array of that
		// size.
		len = (int) project_file.length();
		// This local "in" shadows the socket reader field, so the two close() calls below close
		// the file streams and leave the connection open.
		FileInputStream in = new FileInputStream(project_file);
		BufferedInputStream bufferedIn = new BufferedInputStream(in);
		
		byte[] projectArray = new byte[len];
		bufferedIn.read(projectArray);
		
		bufferedIn.close();
		in.close();
		
		// Turn Feedback On
		out.println("FEEDBACK Y");
		// Feedback is switched on for the upload so that the server answers each step with a
		// status line. Those lines are what the waits below consume.
		wait_for_status_response(STATUS_OK);
		
		// Command Option & Project name
		out.print("UPDATE_PROJECT\n"+proj_name+"\n"+proj_type+"\n");
		
		// A failed status wait aborts the upload, with the server's GET_ERROR message when it has
		// one.
		try {
			wait_for_status_response(STATUS_OK);
		} catch (TgLiTiException e) {
			if(getErrorMessageFromServer())
			{
				softCloseSocketConnection();
				throw new TgCatConServerErrorException(getLatestErrorMessage());
			}
			softCloseSocketConnection();
			throw e;
		}
		
		// Project path
		out.print(proj_path+"\nT_LITI\n");
		
		try {
			wait_for_status_response(STATUS_OK);
		} catch (TgLiTiException e) {
			if(getErrorMessageFromServer())
			{
				softCloseSocketConnection();
				throw new TgCatConServerErrorException(getLatestErrorMessage());
			}
			softCloseSocketConnection();
			throw e;
		}
		
		// The length goes out as a decimal text line, and the server must reply READY before any
		// raw bytes are written.
		out.println(len);
		try
		{
			wait_for_status_response(STATUS_READY);
		}
		catch (TgLiTiException e)
		{
			if(getErrorMessageFromServer())
			{
				softCloseSocketConnection();
				throw new TgCatConServerErrorException(getLatestErrorMessage());
			}
			softCloseSocketConnection();
			throw e;
		}
		
		// The project bytes go straight to the socket's output stream once the server has answered
		// READY. The count sent just before tells the server how many bytes to expect.
		skt.getOutputStream().write(projectArray);
		
		try
		{
			wait_for_status_response(STATUS_OK);
		}
		catch (TgLiTiException e)
		{
			if(getErrorMessageFromServer())
			{
				softCloseSocketConnection();
				throw new TgCatConServerErrorException(getLatestErrorMessage());
			}
			softCloseSocketConnection();
			throw e;
		}
		
    	// Turn feedback off and quit
    	out.println("FEEDBACK N\nBYE");
        // Feedback is turned back off before BYE, restoring the FEEDBACK N state that every other
        // command in this class assumes. BYE ends the session, so the connection is closed even
        // when it is kept.
        closeConnection();
    }
    
    /**
     * Uploads the specified L binary file to the LI server.
     * 
     * <p>This method requires that the CatCon LI server is 3.9 or greater.
     * 
     * <p>The file is uploaded onto the server as the specified project name.
     * 
     * <p>This updated file is then used by the server to do extraction.
     * 
     * @param project_file A String that is the full path to the actual file to
     * be uploaded.
     * @param proj_name A user specified project name as this the
     * name that the server will upload the project as.
     * @param proj_type This is the project type of the uploaded file.
     * @param proj_path (Optional) This is the full path given to the LiTi
     * project. When no path is given to the project, the default path is the
     * project name.
     * @throws TgCatConServerErrorException when the server reports an error.
     * @throws TgLiTiException when there is an unexpected error in the Java
     * client code, such as no servers were specified
     * @throws FileNotFoundException when the project file passed as parameter
     * does not exist.
     * @throws IOException if an I/O error occurs
     */
    public void uploadProjectToServer(String project_file, String proj_name, 
            String proj_type, String proj_path) throws TgCatConServerErrorException, TgLiTiException, FileNotFoundException, IOException
    {
    	uploadProjectToServer(new File(project_file), proj_name, proj_type, proj_path);
    }
    

}
