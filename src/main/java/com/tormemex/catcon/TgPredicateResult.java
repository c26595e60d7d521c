/*
 * Holds the predicate matches found in one document, grouped by project, and turns their UTF-8
 * byte offsets into character positions. The constructor makes one empty fact list per project
 * name and makes the first one active. addFact appends to whichever list is active, and every
 * accessor that takes a fact id reads that same list. So setCurrentProject must be called before
 * adding or reading another project's facts. Byte offsets become character positions by decoding
 * the document from its start up to the offset.
 */
package com.tormemex.catcon;

import java.util.ArrayList;
import java.util.Vector;

public class TgPredicateResult
{
	private String[] project_names;
	private int current_project_id;
	private byte[] doc_text;
	/**
	 * One fact list per project, in the same order as project_names.
	 */
	private Vector[] project_matched_predicates;
	/**
	 * Alias of the active project's list in project_matched_predicates; every add and read goes
	 * through it.
	 */
	private Vector matched_predicates;

	private String mCurrentServer;


	/**
	 * One match whose byte bounds charStart..charEnd are inclusive, as the length
	 * charEnd-charStart+1 in getString shows.
	 */
	private class MatchedFact{
		private class MatchArg{
			public String argType;
			public String argString;


			MatchArg(String argType, String argString){
				this.argType=argType;
				this.argString=argString;
			}


		}

		public int wordStart;
		public int wordEnd;
		public String mPredicate;
		public String mMatchedString;
		public ArrayList mMatchArgs;
		public int charStart;
		public int charEnd;

		public MatchedFact(String predicate, String matchedString, int charStart, int charEnd, int wordStart, int wordEnd){
			mPredicate=predicate;
			mMatchedString=matchedString;
			this.charStart=charStart;
			this.charEnd=charEnd;
			this.wordStart=wordStart;
			this.wordEnd=wordEnd;
			mMatchArgs = new ArrayList();
		}

		/**
		 * Returns the new argument's index, so the first argument gets 0.
		 */
		public int addArg(String argType, String argString){
			mMatchArgs.add(new MatchArg(argType, argString));
			return mMatchArgs.size()-1;
		}

		public String getArgType(int position){
			return ((MatchArg)mMatchArgs.get(position)).argType;
		}
		public String getArgString(int position){
			return ((MatchArg)mMatchArgs.get(position)).argString;
		}
	}

	/**
	 * Index 0 becomes current, so an empty name array makes the first-project lookup throw.
	 */
	TgPredicateResult(String[] project_names, byte[] doc_text, String serverAddress, int serverPort)
	{
			this.project_names=project_names;
			this.current_project_id=0;
			this.doc_text=doc_text;
			this.project_matched_predicates=new Vector[this.project_names.length];
			for(int i=0; i<this.project_names.length; i++){
				this.project_matched_predicates[i]=new Vector();
			}
			this.matched_predicates=this.project_matched_predicates[current_project_id];
			// Stored as address and port joined by a colon, so "host" and 8080 give "host:8080".
			mCurrentServer = serverAddress+":"+serverPort;
	}

	void addFact(String predicateName, String factString, int factStartChars, int factEndChars, int factStartWords, int factEndWords ,String[] args)
	{
		MatchedFact fact = new MatchedFact(predicateName, factString, factStartChars, factEndChars, factStartWords, factEndWords);
		// args is read as flat pairs, a type at i followed by its string at i+1, so
		// {"PERSON","Ann"} adds one argument.
		for(int i=0; i<args.length; i=i+2)
		{
			fact.addArg(args[i], args[i+1]);
		}

		this.matched_predicates.add(fact);
	}

	public byte[] getDocText()
	{
			return this.doc_text;
	}

	public String[] getProjectNames()
	{
			return this.project_names;
	}

	public String getCurrentProject()
	{
			return this.project_names[this.current_project_id];
	}

	public void setCurrentProject(String project_name) throws Exception
	{
			int i_new_current_id=-1;
			// The scan does not stop at the first match, so with duplicate names the last index
			// wins.
			for(int i=0; i<this.project_names.length; i++)
			{
					if(project_name.equals(this.project_names[i]))
					{
							i_new_current_id=i;
					}
			}
			if(i_new_current_id<0)
			{
					// An unknown name leaves the current project and its list unchanged.
					throw new TgPredicateException("Project \""+project_name+"\" was not specified for this query");
			}
			else
			{
					this.current_project_id=i_new_current_id;
					this.matched_predicates=this.project_matched_predicates[this.current_project_id];
			}
	}

	public int getNbResults()
	{
			return this.matched_predicates.size();
	}

	public String getString(int fact_id) throws Exception
	{
			try
			{
				MatchedFact f=(MatchedFact)this.matched_predicates.get(fact_id);
				// Decodes the inclusive byte range, so bytes 4..7 give a length of 4. Any failure,
				// such as a range past the array, is rethrown as TgPredicateException with the
				// original message.
				return(new String(doc_text, f.charStart, f.charEnd-f.charStart+1, "UTF-8"));
			}
			catch(Exception e)
			{
					throw new TgPredicateException(e.getMessage());
			}
	}

	// Decodes the given UTF-8 byte range and returns its length in characters
	private int utf8ToCharPos(int start, int bytesLen)
	{
		try{
			// Callers pass start 0, so bytesLen is the byte offset. For "éab", byte offset 3
			// decodes "éa" and gives character position 2.
			String s=new String(doc_text, start, bytesLen, "UTF-8");
			return s.length();
		}
		catch(Exception e){
			return 0;
		}
	}

	public int getStart(int fact_id) throws Exception
	{
			MatchedFact f=(MatchedFact)this.matched_predicates.get(fact_id);
			// Character index of the first matched byte, found by decoding bytes 0 to charStart-1
			// and counting characters.
			return utf8ToCharPos(0, f.charStart);
	}

	public int getEnd(int fact_id) throws Exception
	{
			MatchedFact f=(MatchedFact)this.matched_predicates.get(fact_id);
			// Decodes through the last matched byte, then subtracts one to get an inclusive
			// character index. For "éab" with charEnd 2, three bytes decode to "éa", giving 1.
			return utf8ToCharPos(0, f.charEnd + 1) - 1;
	}

	public int numberOfArgs(int fact_id){
		MatchedFact f=(MatchedFact)this.matched_predicates.get(fact_id);
		return f.mMatchArgs.size();
	}

	/**
	 * Same computation as getStart, but declared without the checked exception.
	 */
	public int getFactCharStartPosition(int fact_id){
		MatchedFact f=(MatchedFact)this.matched_predicates.get(fact_id);
		return utf8ToCharPos(0, f.charStart);
	}
	/**
	 * Same computation as getEnd, but declared without the checked exception.
	 */
	public int getFactCharEndPosition(int fact_id){
		MatchedFact f=(MatchedFact)this.matched_predicates.get(fact_id);
		return utf8ToCharPos(0, f.charEnd + 1) - 1;
	}
	public String getFactMatchStr(int fact_id) throws Exception{
		return getString(fact_id);
	}
	public String getFactName(int fact_id){
		MatchedFact f=(MatchedFact)this.matched_predicates.get(fact_id);
		return f.mPredicate;
	}


    public String getArgType(int fact_id, int arg_id){
    	MatchedFact f=(MatchedFact)this.matched_predicates.get(fact_id);
		// Ids past the end are clamped to the last argument, so id 5 on a two-argument fact reads
		// argument 1.
		if(arg_id>=f.mMatchArgs.size()){
			arg_id=f.mMatchArgs.size()-1;
		}
		return f.getArgType(arg_id);

    }

    public String getArgString(int fact_id, int arg_id){
    	MatchedFact f=(MatchedFact)this.matched_predicates.get(fact_id);
		// Uses the same clamping as getArgType, so a type and its string are always read from the
		// same position.
		if(arg_id>=f.mMatchArgs.size()){
			arg_id=f.mMatchArgs.size()-1;
		}
		return f.getArgString(arg_id);

    }
    public String getCurrentServer() {
			return mCurrentServer;
	}
	public String getTaggedPredicatesText() {
		return null;
	}

	public boolean isRelation(int fact_id) throws Exception {
		return false;
	}


	public int getRelNbArguments(int rel_id_or_fact_id) throws Exception {
		return 0;
	}

	public String getRelArgumentType(int rel_id_or_fact_id, int arg_pos) throws Exception {
		return null;
	}

	public String getRelArgumentValue(int rel_id_or_fact_id, int arg_pos) throws Exception {
		return null;
	}
}
