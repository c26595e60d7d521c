/*
 * Client for a line-based TCP text protocol that classifies text into concepts and manages concept
 * projects on one of several configured servers. Servers are registered through setConfig or
 * addServer. Most network operations call softOpenSocketConnection, which picks a server in
 * rotation, checks the banner and protocol version, and loads the project list once. They then
 * send commands and parse the replies, and finally call softCloseSocketConnection, which closes
 * the socket unless keepConnection is set. The negotiated protocol version in verMajor/verMinor
 * decides which commands are sent and which reply lines are expected. Server-side error text is
 * fetched with GET_ERROR after a request and kept in errorMsg until getLatestErrorMessage reads
 * and clears it.
 */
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
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//==============================================================================
// Class
//==============================================================================
public class TgConceptHandle
//==============================================================================
{
  /**
   * Tokens passed to wait_for_status_response to choose which reply line ends the wait;
   * reloadAllProjects also returns STATUS_OK (1) as its result.
   */
  private static final int STATUS_OK    = 1;
  private static final int STATUS_READY = 2;
  private static final int STATUS_ERROR = 3;

   //-----------------
   // Field Variables
   //-----------------

  private boolean             keepConnection;

  /**
   * Socket read timeout in milliseconds, applied by setSoTimeout to each new socket; a read that
   * waits longer fails with a timeout exception.
   */
  private int                 timeOut;

  /**
   * Number of entries in the two parallel vectors below: index i of serverHosts pairs with index i
   * of serverPorts. currentServer stays -1 until the first connection attempt.
   */
  private int                 nbServers;
  private int                 currentServer;
  private Vector              serverHosts;
  private Vector              serverPorts;

  /**
   * Connection state: non-null while a connection is open, and reset to null by closeConnection.
   * in decodes UTF-8, while out is written as raw bytes through print.
   */
  private Socket              skt;
  private BufferedReader      in;
  private PrintStream         out;

  /**
   * Project names from the first successful connection, in server order, so a name's 1-based
   * position is the index sent in SET_CONCEPTS_PROJECT. currentProject is the server's current
   * project as a 1-based index; it stays -1 if the server listed no projects.
   */
  private String[] projectNames;
  private int currentProject;

  /**
   * Defaults used until readServerBanner overwrites them from the banner; the banner parser
   * accepts major version 3 only.
   */
  private int verMajor = 3;
  private int verMinor = 0;
  /**
   * Text gathered by getErrorMessageFromServer; getLatestErrorMessage returns it and resets it to
   * null.
   */
  private String errorMsg = null;

  //--------------------------------------------------------------------------
  public TgConceptHandle()
  //--------------------------------------------------------------------------
  {
      // A new handle has no servers, so every connecting call fails until addServer or setConfig
      // has run.
      keepConnection = false;

      timeOut = 20000;

      nbServers = 0;
      currentServer = -1;
      serverHosts = new Vector();
      serverPorts = new Vector();

      skt = null;

      projectNames = null;
      currentProject = -1;
  }

  //--------------------------------------------------------------------------
  protected void finalize() throws Throwable
  //--------------------------------------------------------------------------
  {
	// Closes any socket still open when the handle is collected; closeConnection's null checks
	// make this harmless on an already closed handle.
	closeConnection();
  }

  //--------------------------------------------------------------------------
  public void setConfig(String configFile, String option) throws Exception
  //--------------------------------------------------------------------------
  {
	// This overload always throws; only the string-based overload configures servers.
	throw new TgConceptException("setConfig() not implemented");
  }
  
  //--------------------------------------------------------------------------
  public void setConfig(final String clientConfigString, boolean keepConnection, int timeout) throws Exception
  //--------------------------------------------------------------------------
  {
      // Expects entries of the form host:port separated by ';'. For example, "a:7000;b:7001" adds
      // a with port 7000 and b with port 7001. Servers are appended, so calling this twice adds to
      // the earlier list.
      String[] connections = split(clientConfigString, ";");

      // split drops empty tokens, so a string of only separators such as ";;" yields an empty
      // array and lands here.
      if(connections == null || connections.length <= 0)
        throw new TgConceptException("Error parsing clientConfigString");
      
      for(int i=0; i < connections.length; i++)
      {
        String config = connections[i];
        // The split is at the first colon, so entries with no colon or a leading colon are skipped
        // silently. A non-numeric port such as "h:70x" throws NumberFormatException from parseInt.
        int iIndex = config.indexOf(':');
        if(iIndex > 0)
        {
          String strHost = config.substring(0, iIndex);
          int port = Integer.parseInt(config.substring(iIndex + 1));

          addServer(strHost, port);
        }
      }
      
      setKeepConnection(keepConnection);
      setTimeout(timeout);
  }


  //--------------------------------------------------------------------------
  public void addServer(String strHost, int port)
  //--------------------------------------------------------------------------
  {
    // There is no duplicate check; adding the same host twice puts it into the rotation twice.
    serverHosts.add(strHost);
    serverPorts.add(new Integer(port));
    nbServers++;
  }

  //--------------------------------------------------------------------------
  public void setKeepConnection(boolean keep)
  //--------------------------------------------------------------------------
  {
    keepConnection = keep;
  }

  //--------------------------------------------------------------------------
  public void setTimeout(int iTimeOutMillisec)
  //--------------------------------------------------------------------------
  {
    timeOut = iTimeOutMillisec;
  }

  //--------------------------------------------------------------------------
  public void closeConnection() throws IOException
  //--------------------------------------------------------------------------
  {
	// Closes the reader, the writer and the socket, then nulls them so that
	// softOpenSocketConnection sees no open connection and reconnects.
	if (in != null)
	  in.close();

	if (out != null)
  	  out.close();

      if (skt != null)
	  skt.close();
      
    in = null;
    out = null;
    skt = null;
  }

  //---------------------------------------------------
  public int nbConcepts() 
  //---------------------------------------------------
  {
	// Returns 0 until a connection has loaded the project list.
	if ( projectNames == null ) return 0;
	else return projectNames.length;
  }
	
	//---------------------------------------------------
  public String getStrConcepts( int i ) throws Exception
  //---------------------------------------------------
  {
	// i is a 0-based index into the loaded names; an index out of range throws
	// ArrayIndexOutOfBoundsException, and the result is null before any connection.
	if ( projectNames == null ) return null;
	else return projectNames[i];
  }
  
  
  public String[] getAllProjectsList() throws TgConceptException, IOException, Exception {
	  // Opening a connection loads projectNames on first use. The returned value is the handle's
	  // own field array, and it is null if no connection was ever made.
	  softOpenSocketConnection();

	  softCloseSocketConnection();
	  
	  return projectNames;
  }
  
  //--------------------------------------------------------------------------
  public String lookupTermRecord(String term) throws Exception
  //--------------------------------------------------------------------------
  {
      // With no servers this returns an empty string instead of throwing, unlike extractConcepts
      // and reloadAllProjects.
      if(0 >= nbServers)
      {    
          return "";
      }
      else
      {
          softOpenSocketConnection();

          try
          {    
              // Sends one "LOOKUP_TERM_CLASSIFIER <term>" line and returns the single reply line,
              // which is null if the server closed the stream. The finally block closes the
              // connection even when the read fails.
              StringBuffer cmd = new StringBuffer();

              cmd.append("LOOKUP_TERM_CLASSIFIER ");
              cmd.append(term);
              cmd.append("\n");
              		    
              print(cmd.toString());
              return readLine();
          }
          catch(Exception e)
          {
              throw e;
          }
          finally
          {
              softCloseSocketConnection();
          }
      }
  }
  
  //--------------------------------------------------------------------------
  public TgConceptResult extractConcepts(TgConceptInput input) throws Exception
  //--------------------------------------------------------------------------
  {
	// Builds one batch of settings commands from the input, sends the document as a byte-counted
	// block, and then runs an extraction once for each requested project on the same connection.
	// All matches are collected into one result.
	if (0 >= nbServers)
	{    
		throw new TgConceptException("failover failed");
	}
	else
	{
		softOpenSocketConnection();

		try
		{    
			try
		    {
				StringBuffer cmd = new StringBuffer();
	            		    
	            // Run through all the set methods that a user has called, building
	            // the command string to the server.
	            if ( input.mActivateAllConceptsSet )
	            {
			        if ( input.mActivateAllConcepts  ) cmd.append("SET_CONCEPTS_ALL_ACTIVATED Y\n");
			        else cmd.append("SET_CONCEPTS_ALL_ACTIVATED N\n");
	            }
		    
	            // Each subtree or concept flag is sent as its key followed by Y or N, in the map's
	            // iteration order.
	            Iterator subtreeIterator     = input.mActivateSubtreeConcepts.keySet().iterator();

	            while ( subtreeIterator.hasNext() )
	            {			
	                String subtree = (String) subtreeIterator.next();
	                boolean activate = ((Boolean) input.mActivateSubtreeConcepts.get(subtree)).booleanValue();

	                cmd.append("SET_CONCEPT_SUBTREE_ACTIVE ");
	                cmd.append(subtree);

			        if ( activate ) cmd.append(" Y\n");
			        else cmd.append(" N\n");
	            }

	            Enumeration activeConceptEnumeration = input.mActiveConcepts.keys();

	            while ( activeConceptEnumeration.hasMoreElements() )
	            {
	                String concept = (String) activeConceptEnumeration.nextElement();
	                boolean activate = ((Boolean) input.mActiveConcepts.get(concept)).booleanValue();

	                cmd.append("SET_CONCEPT_ACTIVE ");
	                cmd.append(concept);

			        if ( activate ) cmd.append(" Y\n");
			        else cmd.append(" N\n");
	            }

	            if ( input.mMatchTypeSet )
	            {
	                cmd.append("SET_CONCEPTS_MATCH_TYPE ");
	                cmd.append(input.mMatchType);
	                cmd.append("\n");
	            }
					
			    cmd.append("SET_DOCUMENT_FORMAT ");
				cmd.append(input.mFormat);
				cmd.append("\n");
		    
			    // Fields are sent only for format exactly "XML" or "xml", joined by commas. For
			    // example, fields title and body give "SET_CONCEPTS_FIELD title,body".
			    if((input.mFormat.equals("XML") || input.mFormat.equals("xml")) && input.mFields.size() != 0)
			    {
					cmd.append("SET_CONCEPTS_FIELD ");
	                for(int i = 0; i < input.mFields.size(); i++)
					{
						if(i != 0)
		                    cmd.append(",");
		            	cmd.append((String)input.mFields.get(i));
					}
					cmd.append("\n");
			    }
	           
			    if ( (input.mFormat.equals("XML") || input.mFormat.equals("xml"))
			    	    && input.mInsertMetaInlineConceptsSet )
	            {
	                Enumeration metadataKeys = input.mInsertMetaInlineConcepts.keys();

	                while(metadataKeys.hasMoreElements())
	                {
	                	String key = (String)metadataKeys.nextElement();
	                	StringBuffer content = (StringBuffer)input.mInsertMetaInlineConcepts.get(key);
	                	
						// Each inline field goes out as key:content on its own line.
						cmd.append("SET_CONCEPTS_INLINE_FIELD ");
	                	cmd.append(key);
	                	cmd.append(":");
	                	cmd.append(content.toString());
		            cmd.append("\n");
	                }
	            }
			    // The encoding is fixed at UTF-8 to match the getBytes("UTF-8") call that produces
			    // the document bytes below.
			    cmd.append("SET_DOCUMENT_ENCODING UTF-8\n");
	            
	            if ( input.mDocName != null )
	            {
	                cmd.append("SET_DOCUMENT_NAME ");
	                cmd.append(input.mDocName);
	                cmd.append("\n");
	            }
				
            	// Version gates: relevancy type and cutoff need a version above 3.2, the default
            	// cutoff above 3.3, metadata 3.10 or later, and original terms 3.16 or later.
            	// These must stay in step with extract_concepts, which reads extra lines per match
            	// on the same versions.
            	if ( verMajor > 3 || ( verMajor == 3 && verMinor > 2 ) )
				{
					if ( input.mRelevancyType > 0 )
						cmd.append("SET_CONCEPTS_RELEVANCY_TYPE "+input.mRelevancyType+"\n");

					char v = 'N';
					if ( input.mUseRelCutoff ) v = 'Y';
					cmd.append("SET_USE_CONCEPTS_RELEVANCY_CUTOFF "+v+"\n");
				}
				
                if ( ( verMajor > 3 || ( verMajor == 3 && verMinor > 3 ) )
                	&& input.mDefaultRelCutoff > 0 )
                {
                	cmd.append("SET_CONCEPT_DEFAULT_RELEVANCY_CUTOFF "+
                		input.mDefaultRelCutoff+"\n");
                }
                
                if ( verMajor > 3 || ( verMajor == 3 && verMinor >= 10 ) )
                {
                	// Get concept metadata by default.
                	cmd.append("SET_GET_CONCEPTS_METADATA Y\n");
                	// Get unique id by default.
                	cmd.append("SET_GET_CONCEPTS_UNIQUEID_METADATA Y\n");
                	// Get concept comment (if any) by default.
                	cmd.append("SET_GET_CONCEPTS_COMMENTS_METADATA Y\n");
                	// Get concept external links (if any) by default.
                	cmd.append("SET_GET_CONCEPTS_LINKS_METADATA Y\n");
                	// Get concept author (if any) by default.
                	cmd.append("SET_GET_CONCEPTS_AUTHOR_METADATA Y\n");
                	// Get concept creation date by default.
                	cmd.append("SET_GET_CONCEPTS_CDATE_METADATA Y\n");
                	// Get concept modification date by default.
                	cmd.append("SET_GET_CONCEPTS_MDATE_METADATA Y\n");
                	// Get concept validity status by default.
                	cmd.append("SET_GET_CONCEPTS_RULESTATUS_METADATA Y\n");
                }

            	if ( verMajor > 3 || ( verMajor == 3 && verMinor >= 16 ) )
				{
			        char v = 'N';
			        if ( input.mGetOrigTerms ) v = 'Y';
			        cmd.append("SET_GET_CONCEPTS_ORIGINAL_TERMS "+v+"\n");
				}

				// The length is the UTF-8 byte count, not the character count: "héllo" has 5
				// characters but 6 bytes, so the header is "DOCUMENT$ 6", followed by exactly
				// those bytes.
				byte[] txt = input.mText.getBytes( "UTF-8" );
				cmd.append("DOCUMENT$ ");
				cmd.append(txt.length);
				cmd.append("\n");

				// Send command and text separately so that non-latin
				// characters are properly encoded
				print(cmd.toString());
				out.write(txt, 0, txt.length);
		    
				// With no projects given, the server's current project is used; currentProject is
				// 1-based, hence the -1.
				String[] projects = input.getProjectList();
				if(projects == null || projects.length == 0)
				{
					projects = new String[1];
					projects[0] = projectNames[currentProject-1];
				}

				TgConceptResult cresult = new TgConceptResult(projects, txt,
										(String)serverHosts.get(currentServer),
										(Integer)serverPorts.get(currentServer));

				for( int i=0; i<projects.length; i++)
				{
					// This is an exact-name linear search that yields a 1-based index, with 0
					// meaning not found. With names [news, legal], "legal" gives 2.
					int projectIndex = 0;
					for( int j=0; j<projectNames.length; j++)
					{
						if(projects[i].equals(projectNames[j]))
						{
							projectIndex = j + 1;
							break;
						}
					}
			
					if(projectIndex < 1)
					{
						throw new TgConceptException("The project \""+
						  projects[i]+"\" is not loaded on the server");
					}

					// The current project is set before extraction so that the matches added by
					// extract_concepts belong to it.
					cresult.setCurrentProject(projects[i]);

					print("SET_CONCEPTS_PROJECT "+projectIndex+"\n");
					extract_concepts(cresult);
				}

		    return cresult;
		}
		catch(Exception e)
            {
		    // Rethrows unchanged; the outer finally still closes the connection.
		    throw e;
            }
	    }
	    finally
	    {
            softCloseSocketConnection();
	    }
    }
}

  //--------------------------------------------------------------------------
  private void extract_concepts(TgConceptResult cresult) throws Exception 
  //--------------------------------------------------------------------------
  {	
	// Reads the reply to EXTRACT_CONCEPTS: a count line, an optional encoding and text header,
	// then one block per match (RESULT, TYPE, INFO, START_POS, END_POS, version-dependent lines,
	// END). Finally it polls GET_ERROR. Any line with an unexpected prefix throws and leaves the
	// remaining lines unread.
	String  strResultLine = "";

	int nbOfConcepts=0;

	print("EXTRACT_CONCEPTS\n");

	strResultLine = readLine();
	if (!(strResultLine.startsWith("NB_RESULTS: ")))
			throw new TgConceptException("Malformed protocol response");
			
	// 12 is the length of "NB_RESULTS: "; a non-numeric count throws NumberFormatException.
	nbOfConcepts = Integer.parseInt(strResultLine.substring(12));

	if ( ( verMajor > 3 || ( verMajor == 3 && verMinor >= 16 ) )
	   	&& nbOfConcepts > 0 )
	{
	   	strResultLine = readLine();
	   	if (!(strResultLine.startsWith("ENCODING: ")))
	   		throw new TgConceptException("Malformed protocol response");
    
   		// 10 is the length of "ENCODING: ". If the value equals the marker compared below, no text
   		// line follows. Otherwise a SYNONYM_TEXT line carries the document text, which is passed
   		// to setDocText along with the encoding name. This header is read only when there is at
   		// least one match.
   		String encoding = strResultLine.substring(10);
		if ( !encoding.equals("__TG_ZQX__") )
		{
		   	strResultLine = readLine();
		    if (!(strResultLine.startsWith("SYNONYM_TEXT: ")))
			    throw new TgConceptException("Malformed protocol response");

		    cresult.setDocText(strResultLine.substring(14),encoding);
		}
	}
	
	// read the concept matches one by one
	for (int i=0; i < nbOfConcepts; i++)
	{
		String match_type = "", info = "";
		int match_start_pos = 0, match_end_pos = 0;
		float match_relevancy = 0;
		int match_relevancy_level = 1;
		String original_term = "";
		ArrayList metadata = new ArrayList();
		
		strResultLine = readLine();
		if( !strResultLine.startsWith("RESULT: ") )
			throw new TgConceptException("Malformed protocol response");

		strResultLine = readLine();
		if( !strResultLine.startsWith("\tTYPE: ") )
			throw new TgConceptException("Malformed protocol response");
			
	    // 7 is the length of "\tTYPE: ". From 3.6 on, the type is a slash path: for "a/b/c",
	    // match_type becomes "c" while fullType keeps the whole path.
	    match_type = strResultLine.substring(7);
	    String fullType = match_type;
	    if ( verMajor > 3 || ( verMajor == 3 && verMinor >= 6 ) )
	    {
		    int k = fullType.lastIndexOf('/');
			if ( k != -1 ) match_type = fullType.substring(k+1);
	    }
		
		strResultLine = readLine();
		if (!(strResultLine.startsWith("\tINFO: ")))
			throw new TgConceptException("Malformed protocol response");
	    
		info = strResultLine.substring(7);
			
		strResultLine = readLine();
		if (!(strResultLine.startsWith("\tSTART_POS: ")))
			throw new TgConceptException("Malformed protocol response");
	    
		// 12 and 10 are the lengths of "\tSTART_POS: " and "\tEND_POS: ".
		match_start_pos = Integer.parseInt(strResultLine.substring(12));
		
		strResultLine = readLine();
		if (!(strResultLine.startsWith("\tEND_POS: ")))
			throw new TgConceptException("Malformed protocol response");
	    
		match_end_pos = Integer.parseInt(strResultLine.substring(10));
		
		if ( verMajor > 3 || ( verMajor == 3 && verMinor >= 3 ) )
		{
			strResultLine = readLine();
			if (!(strResultLine.startsWith("\tRELEVANCY: ")))
				throw new TgConceptException("Malformed protocol response");
	    
			// The value is a number, a space, one skipped character, and a single-digit level. For
			// example, "0.75 (2)" gives relevancy 0.75 and level 2. A value with no space makes
			// indexOf return -1, and the substring call throws.
			String substring = strResultLine.substring(12);
			int i0 = substring.indexOf(' ');
			String str1 = substring.substring(0,i0);
			String str2 = substring.substring(i0+2,i0+3);
			match_relevancy = Float.parseFloat(str1);
			match_relevancy_level = Integer.parseInt(str2);
		}
	  
		if ( verMajor > 3 || ( verMajor == 3 && verMinor >= 16 ) )
		{
			strResultLine = readLine();
			if (!(strResultLine.startsWith("\tORIGINAL_TERM: ")))
				throw new TgConceptException("Malformed protocol response");
	    
			// 16 is the length of "\tORIGINAL_TERM: ".
			original_term = strResultLine.substring(16);
		}
	    
		if ( verMajor > 3 || ( verMajor == 3 && verMinor >= 14 ) )
		{
			// From 3.14 on, the eight metadata values arrive on eight lines. From 3.10 to 3.13
			// they share one line of bracketed values: "[a][][c]" gives a, "", c. A ']' before the
			// first '[' stops progress, so the remaining loop passes add nothing. Before 3.10 the
			// list stays empty.
			for ( int j=0; j<8; j++ ) metadata.add(readLine());
		}
		else if ( verMajor == 3 && verMinor >= 10 )
		{
			strResultLine = readLine();
			
			for ( int j=0; j<8; j++ )
			{
				int i1 = strResultLine.indexOf('[');
				int i2 = strResultLine.indexOf(']');
				
				if ( i1 < 0 || 0 > i2 ) break;
				
				if ( i2-i1 > 0 )
				{
					metadata.add(strResultLine.substring(i1+1,i2));
					strResultLine = strResultLine.substring(i2+1);
				}
			}		    
		}
		
		cresult.addMatch(match_type, fullType, info, metadata, match_start_pos,
		 match_end_pos, match_relevancy, match_relevancy_level, original_term);

		// Every match block must close with a line starting with END before the next RESULT is
		// read.
		strResultLine = readLine();
		if (!(strResultLine.startsWith("END")))
			throw new TgConceptException("Malformed protocol response");
	}

    // A non-empty error report from the server turns the whole extraction into an exception;
    // reading the message through getLatestErrorMessage also clears it.
    if(getErrorMessageFromServer())
    {
      throw new TgCatConServerErrorException(getLatestErrorMessage());
    }
  }

  
  /**
   * Returns null for any input and sends nothing to the server.
   */
  public String textProcess(final TgConceptInput input) throws Exception
  {
	return null;
  }
  
  /**
   * Connecting refreshes the version from the banner. On failure the stack trace is printed and
   * the last known version, 3.0 by default, is returned.
   */
  public int getProtocolVersionMajor() {
	  try {
		  softOpenSocketConnection();
		  softCloseSocketConnection();
	  } catch(Exception e) {
		  e.printStackTrace();
	  }
	  return verMajor;
  }

  public int getProtocolVersionMinor() {
	  try {
		  softOpenSocketConnection();
		  softCloseSocketConnection();
	  } catch(Exception e) {
		  e.printStackTrace();
	  }
	  return verMinor;
  }

  public String getLatestErrorMessage()
  {
	  // Returns the stored text once and then clears it. Before 3.5 it returns a fixed notice and
	  // leaves errorMsg untouched.
	  if(verMajor > 3 || (verMajor == 3 && verMinor >= 5))
	  {
		  String tmp = errorMsg;
		  if(tmp == null || tmp.length() == 0)
			  tmp = "No new error messages\n";
		  errorMsg = null;
		  return tmp;
	  }
	  return "TgConceptHandle.getLatestErrorMessage() only works with protocol versions 3.5 and above.\n";
  }
  
  private boolean getErrorMessageFromServer() throws IOException
  {
    // Sends GET_ERROR and appends every reply line, each with a trailing newline, until a line
    // starting with END_MSG. For example, "bad project" followed by "END_MSG" gives "bad
    // project\n" and returns true. Before 3.5 nothing is sent and the method returns false.
    if(verMajor > 3 || (verMajor == 3 && verMinor >= 5))
    {
      String line = "";

      errorMsg = "";
      out.println("GET_ERROR\n");
      boolean done = false;

      while(!done)
      {
        line = in.readLine();
        if(line.startsWith("END_MSG"))
            done = true;
        else
            errorMsg += line + "\n";
      }

      if(errorMsg.length() > 0)
        return true;
      else
        return false;
    }
    return false;
  }
  
  /**
   * Lists every concept of each requested project on a single connection. This requires protocol
   * 3.10 or later, which is known only after connecting, so the version check comes after
   * softOpenSocketConnection.
   */
  public TgConceptResult getAllConceptsList(TgConceptInput input) throws TgMCatException, IOException, Exception
  {
	softOpenSocketConnection();

	if(verMajor < 3 || (verMajor == 3 && verMinor < 10))
	{
		throw new TgConceptException("getAllConceptsList() method"+
			" requires Catcon Server version 3.10 or greater");
	}

	String[] projects = input.getProjectList();
	// A value of 0 or less means the server listed no projects, so there is no default project to
	// fall back on.
	if(currentProject <= 0)
		throw new TgConceptException("No projects loaded");

	if(projects == null || projects.length == 0)
	{
		projects = new String[1];
		projects[0] = projectNames[currentProject-1];
	}

	TgConceptResult result = new TgConceptResult(projects, null,
						(String)serverHosts.get(currentServer),
						(Integer)serverPorts.get(currentServer));
	for( int i=0; i<projects.length; i++)
	{
		int projectIndex = 0;
		for( int j=0; j<projectNames.length; j++)
		{
			if(projects[i].equals(projectNames[j]))
			{
				projectIndex = j + 1;
				break;
			}
		}
			
		if(projectIndex < 1)
		{
			throw new TgConceptException("The project \""+
				projects[i]+"\" is not loaded on the server");
		}
		// The project index is 1-based and is resolved from the cached names exactly as in
		// extractConcepts.
		out.println("SET_CONCEPTS_PROJECT "+projectIndex);
		result.setCurrentProject(projects[i]);

		get_concepts(result);
	}
	softCloseSocketConnection();
	
	return result;
  }

  private void get_concepts(TgConceptResult result) throws TgConceptException, TgCatConServerErrorException, IOException, Exception
  {
    // Expects "NB_CONCEPTS: n" (13 characters before n) followed by n lines. Each name starts two
    // characters after the first '.', so "3. sports" gives "sports".
    out.println("SET_DOCUMENT_ENCODING UTF-8\nLIST_CONCEPTS");
    
    String line = readLine();
    if(!line.startsWith("NB_CONCEPTS:"))
      throw new TgConceptException("Incorrect response from server");

    int nbConcepts = Integer.parseInt(line.substring(13));
      
    for(int i = 0; i < nbConcepts; i++)
    {
      line = readLine();
      result.addToConceptList(line.substring(line.indexOf('.') + 2));
    }
   
    if(getErrorMessageFromServer())
    {
      throw new TgCatConServerErrorException(getLatestErrorMessage());
    }
  }
  
  /**
   * Same flow as getAllConceptsList, but each concept also carries up to eight metadata values.
   */
  public TgConceptResult getAllConceptsListWithMetadata(TgConceptInput input) throws TgMCatException, IOException, Exception
  {
	softOpenSocketConnection();
	if(verMajor < 3 || (verMajor == 3 && verMinor < 10))
		throw new TgConceptException("getAllConceptsList()WithMetadata method requires Catcon Server version 3.10 or greater");
	
	String[] projects = input.getProjectList();
	if(currentProject <= 0)
		throw new TgConceptException("No projects loaded");
	
	if(projects == null || projects.length == 0)
	{
		projects = new String[1];
		projects[0] = projectNames[currentProject-1];
	}

	TgConceptResult result = new TgConceptResult(projects, null, (String)serverHosts.get(currentServer), (Integer)serverPorts.get(currentServer));

	for( int i=0; i<projects.length; i++)
	{
		int projectIndex = 0;
		for( int j=0; j<projectNames.length; j++)
		{
			if(projects[i].equals(projectNames[j]))
			{
				projectIndex = j + 1;
				break;
			}
		}
		if(projectIndex < 1)
		{
			throw new TgConceptException("The project \""+
				projects[i]+"\" is not loaded on the server");
		}
		out.println("SET_CONCEPTS_PROJECT "+projectIndex);
		result.setCurrentProject(projects[i]);
			get_concepts_with_metadata(result);
	}
	softCloseSocketConnection();
	return result;
  }

  private void get_concepts_with_metadata(TgConceptResult result) throws TgConceptException, TgCatConServerErrorException, IOException, Exception
  {
    // All eight metadata flags are switched on before listing, so each reply line carries its
    // bracketed metadata.
    out.println("SET_DOCUMENT_ENCODING UTF-8");
    out.println("SET_GET_CONCEPTS_METADATA Y");
    out.println("SET_GET_CONCEPTS_UNIQUEID_METADATA Y");
    out.println("SET_GET_CONCEPTS_COMMENTS_METADATA Y");
    out.println("SET_GET_CONCEPTS_LINKS_METADATA Y");
    out.println("SET_GET_CONCEPTS_AUTHOR_METADATA Y");
    out.println("SET_GET_CONCEPTS_CDATE_METADATA Y");
    out.println("SET_GET_CONCEPTS_MDATE_METADATA Y");
    out.println("SET_GET_CONCEPTS_RULESTATUS_METADATA Y");
    out.println("LIST_CONCEPTS_WITH_METADATA");
    
    String line = readLine();
    if(!line.startsWith("NB_CONCEPTS:"))
      throw new TgConceptException("Incorrect response from server");

    int nbConcepts = Integer.parseInt(line.substring(13));
      
    for(int i = 0; i < nbConcepts; i++)
    {
      line = readLine();
      // Lines with no brackets, or whose '[' sits before index 2, are skipped without adding a
      // concept. The name lies between ". " and the character before the first '['. For example,
      // "2. sports [id1][note]" gives sports with metadata id1 and note.
      int indexMetadata = line.indexOf('[');
      int lastIndexMetadata = line.indexOf(']');
      if( indexMetadata < 0 || 0 > lastIndexMetadata ) continue;
      if( indexMetadata < 2 ) continue;
      String concept = line.substring(line.indexOf('.') + 2, indexMetadata - 1);      
      ArrayList metadata = new ArrayList();
      // Keeps only the span from the first '[' to the last ']', dropping any trailing text before
      // the bracket loop runs.
      line = line.substring(indexMetadata, line.lastIndexOf(']') + 1);
       for ( int j=0; j<8; j++ )
       {
          int i1 = line.indexOf('[');
          int i2 = line.indexOf(']');
          if ( i1 < 0 || 0 > i2 )  break;
          if ( i2-i1 > 0 )
          {
				metadata.add(line.substring(i1+1,i2));
	  			line = line.substring(i2+1);
          }
       }
      result.addToConceptListWithMetadata(concept, metadata);
    }

    if(getErrorMessageFromServer())
    {
      throw new TgCatConServerErrorException(getLatestErrorMessage());
    }
  }
  
  //--------------------------------------------------------------------------
  public int reloadAllProjects() throws Exception
  //--------------------------------------------------------------------------
  {
      // Asks the server to reload its projects and returns STATUS_OK (1) unless the server reports
      // error text. The projectNames cached in this handle are not refreshed here.
      if(0 >= nbServers)
      {    
          throw new TgConceptException("failover failed");
      }
      else
      {
          try
          {    
		softOpenSocketConnection();

		String cmd = "RELOAD_PROJECTS\n";
               	print(cmd);
               	if(getErrorMessageFromServer())
		{
      		throw new TgCatConServerErrorException(getLatestErrorMessage());
    	        }
		return STATUS_OK;
          }
          catch(Exception e)
          {
              throw e;
          }
          finally
          {
              softCloseSocketConnection();
          }
      }
  }
  
  //--------------------------------------------------------------------------
  private void print (String s) 
  //--------------------------------------------------------------------------
  {
    // Encodes to UTF-8 and writes raw bytes, so the wire encoding does not depend on the platform
    // default charset. Any exception here is swallowed, so a failed write shows up only when the
    // following read fails or times out.
    try
    {
      byte[] e_txt = s.getBytes("UTF-8"); 
      out.write(e_txt, 0, e_txt.length);
    }
    catch(Exception e)
    {
      // deliberately ignored
    }
  }

  //--------------------------------------------------------------------------
  private String readLine() throws IOException
  //--------------------------------------------------------------------------
  {
    // Returns null at end of stream and throws a timeout exception after timeOut milliseconds
    // without data.
    return in.readLine();
  }

  //--------------------------------------------------------------------------
  private void updateCurrentServer() 
  //--------------------------------------------------------------------------
  {
    // start at a time-based server, then rotate through the list
    if ( currentServer < 0 )
      currentServer = (int)(System.currentTimeMillis() % nbServers);
    else
      currentServer = (currentServer + 1) % nbServers;
  }
  
  //--------------------------------------------------------------------------
  private void softOpenSocketConnection() throws IOException, TgConceptException
  //--------------------------------------------------------------------------
  {
     // Reuses the existing socket when skt and out are set and the socket reports connected.
     // Otherwise it tries each server at most once, in rotation order, and throws after nbServers
     // failed attempts.
     boolean     socketOpen      = false;

    if(((null != skt) && (null != out)))
    {
        socketOpen = skt.isConnected();
    }
    
    if ( socketOpen )  return;

    if ( nbServers == 0 )
        throw new TgConceptException("No servers have been specified");

    // With 3 servers and a first pick of 1, the attempts go to 1, 2 and 0. Later opens continue
    // the rotation from the last server used.
    for(int serverLoop = 0; serverLoop < nbServers; serverLoop++)
    {
        updateCurrentServer();

        String strHost = (String)serverHosts.get(currentServer);
        int port = ((Integer)serverPorts.get(currentServer)).intValue();

        try 
        {
            skt = new Socket(strHost, port);
            skt.setSoTimeout(timeOut);
            skt.setTcpNoDelay(true);
            
            in = new BufferedReader(new InputStreamReader(skt.getInputStream(), "UTF-8"));
            out = new PrintStream(skt.getOutputStream());
	
            // The banner check sets verMajor and verMinor, so every command sent afterwards uses
            // the version of the server actually reached.
            readServerBanner();
            
            // No status reply is read after this command.
            print("FEEDBACK N\n");
            
            // Projects are loaded only on the first successful connection. Later connections, even
            // to another server, reuse these names and the indexes derived from them.
            if ( projectNames == null )	loadProjectNames();
            
            return;
        }
        catch ( Exception e )
        { 
            // fall to next server.
		e.printStackTrace();
		// Releases the partially opened socket and streams before trying the next server.
		closeConnection();
        }
    }

    throw new TgConceptException("Couldn't connect to any servers");
  }

  //--------------------------------------------------------------------------
  private void softCloseSocketConnection() throws IOException
  //--------------------------------------------------------------------------
  {
	    // With keepConnection set, the connection stays open, and the next
	    // softOpenSocketConnection reuses it.
	    if (keepConnection) return;

	    closeConnection();
  }


  
  private void readServerBanner() throws Exception
  {
	// The first line must equal the expected server name exactly. The second must fully match
	// "Protocol version 3.N": "Protocol version 3.16" gives minor 16, and any other major version
	// throws TgMCatException. Comment lines starting with '#' are then skipped until OK arrives.
	String line = readLine();
	
	if ( !line.equals("TORMEMEX categories/concepts server") )
		throw new TgConceptException("Server is not a Tormemex categories/concepts server");
	
	line = readLine();
	
	if ( !line.startsWith("Protocol version ") )
		throw new TgConceptException("Incorrect protocol syntax");
	
	Pattern pattern = Pattern.compile("Protocol version 3\\.(\\d+)");
	Matcher matcher = pattern.matcher(line);	    
			
	if (matcher.matches()) {
		verMajor = 3;
		verMinor = Integer.parseInt(matcher.group(1));
	} else {
		throw new TgMCatException("Wrong protocol version");
	}

	wait_for_status_response(STATUS_OK);
  }
  

  /**
   * Expects "NB_CONCEPTS_PROJECTS: n" (22 characters before n), then n lines of the form "k.
   * name", then a "CURRENT_CONCEPTS_PROJECT: k" line (26 characters before k) when n is above 0.
   * For example, 2, "1. news", "2. legal" and "…PROJECT: 2" give [news, legal] with current
   * project 2.
   */
  private void loadProjectNames() throws Exception
  {
	String line;
	
	int n,i0;
	
	print("LIST_CONCEPTS_PROJECTS\n");
	
	line = readLine();
	
	if ( !line.startsWith("NB_CONCEPTS_PROJECTS:") )
		throw new TgConceptException("Incorrect protocol syntax");
	
	line = line.substring(22);
	
	n = Integer.parseInt(line);
	
	if ( n < 0 )
		throw new TgConceptException("Incorrect protocol syntax");
	
	List names = new ArrayList();
	for ( int i=0; i<n; i++ )
	{
		line = readLine();
		i0 = line.indexOf('.');
		names.add(line.substring(i0+2));
	}
	// When n is 0, projectNames becomes an empty array rather than null, so later connections do
	// not reload it.
	projectNames = (String[])names.toArray(new String[names.size()]);
	
	if ( n != 0 )
	{
		line = readLine();
		
		if ( !line.startsWith("CURRENT_CONCEPTS_PROJECT") )
			throw new TgConceptException("Incorrect protocol syntax");
		
		line = line.substring(26);

		currentProject = Integer.parseInt(line);
	}
  }
  
  //--------------------------------------------------------------------------
  private void wait_for_status_response(int expected_status) throws IOException, TgConceptException
  //--------------------------------------------------------------------------
  {
    // Skips lines starting with '#' and returns on the expected token. "ERROR" returns only when
    // STATUS_ERROR is expected and throws otherwise. A closed stream or any other line also
    // throws.
    String line;

    while(true)
    {
      line = readLine();

      if(line == null)
        throw new TgConceptException("Remote host closed connection");

      if(expected_status == STATUS_OK && line.equals("OK"))
        return;

      if(expected_status == STATUS_READY && line.equals("READY"))
        return;

      if(line.equals("ERROR"))
      {
        if(expected_status == STATUS_ERROR)
          return;
        else
          throw new TgConceptException("Remote error");
      }

      if(line.startsWith("#"))
        continue;

      throw new TgConceptException("Incorrect protocol syntax");
    }
  }
    
  /**
   * Each character of splitChars is a delimiter and empty tokens are dropped: "a:1;;b:2;" gives
   * [a:1, b:2]. The result is never null.
   */
  private static String[] split(String initialString, String splitChars) 
  {
	List list = new ArrayList();
	StringTokenizer st = new StringTokenizer(initialString, splitChars);  
	while(st.hasMoreTokens()) {
	    list.add(st.nextToken());
	}		
	return (String[])list.toArray(new String [list.size()]);
  }

	/**
	 * Reads the whole file into memory, then runs a step-by-step upload in which each step must
	 * receive its status line. The steps are: FEEDBACK Y, then UPDATE_PROJECT with name and
	 * description, then the file name with T_CONCEPTS, then the byte count (answered by READY),
	 * then the raw bytes. On a failed step, server error text becomes
	 * TgCatConServerErrorException; otherwise the original exception is rethrown.
	 */
	public void uploadProjectToServer(File file, String projectName, String projectDescription, String fileName)
		throws TgCatConServerErrorException, TgConceptException, FileNotFoundException, IOException
	{
		// The length is cast to int, and the whole file is held in one array.
		int file_length = (int) file.length();
		FileInputStream fin = new FileInputStream(file);
		BufferedInputStream bin = new BufferedInputStream(fin); 

		byte [] data = new byte [file_length];
		bin.read(data); 

		bin.close();
		fin.close();

		softOpenSocketConnection();

		// Feedback is switched on so that each step returns a status line, and it is switched back
		// off before BYE.
		out.println("FEEDBACK Y");
		wait_for_status_response(STATUS_OK);

		// Send "update project" command, project name, and description
		out.print("UPDATE_PROJECT\n"+projectName+"\n"+projectDescription+"\n");
		try { wait_for_status_response(STATUS_OK); } 
		catch (TgConceptException e) 
		{
			if(getErrorMessageFromServer())
			{
				softCloseSocketConnection();
				throw new TgCatConServerErrorException(getLatestErrorMessage());
			}
			softCloseSocketConnection();
			throw e;
		}
		
		// send name for file concepts and upload blob
		out.print(fileName+"\nT_CONCEPTS\n");
		try { wait_for_status_response(STATUS_OK); } 
		catch (TgConceptException e) 
		{
			if(getErrorMessageFromServer())
			{
				softCloseSocketConnection();
				throw new TgCatConServerErrorException(getLatestErrorMessage());
			}
			softCloseSocketConnection();
			throw e;
		}

		out.println(file_length);
		try { wait_for_status_response(STATUS_READY); } 
		catch (TgConceptException e) 
		{
			if(getErrorMessageFromServer())
			{
				softCloseSocketConnection();
				throw new TgCatConServerErrorException(getLatestErrorMessage());
			}
			softCloseSocketConnection();
			throw e;
		}
		
		// The bytes go straight to the socket stream, and only after READY, matching the count
		// announced in the previous step.
		skt.getOutputStream().write(data);

		try { wait_for_status_response(STATUS_OK); } 
		catch (TgConceptException e) 
		{
			if(getErrorMessageFromServer())
			{
				softCloseSocketConnection();
				throw new TgCatConServerErrorException(getLatestErrorMessage());
			}
			softCloseSocketConnection();
			throw e;
		}

		// The socket is closed here whatever keepConnection says, so the next call opens a new
		// connection.
		out.println("FEEDBACK N\nBYE");
		closeConnection();
	}

	public void uploadProjectToServer(String filePath, String projectName, String projectDescription, String fileName)
		throws TgCatConServerErrorException, TgConceptException, FileNotFoundException, IOException
	{
		// Wraps the path in a File and delegates; a missing file fails with FileNotFoundException
		// before any connection is opened.
		File fileObject = new File(filePath);
		uploadProjectToServer(fileObject, projectName, projectDescription, fileName);
	}
}
