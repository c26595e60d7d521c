package com.tormemex.catcon;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * Holds everything for one concept request: projects, text, format, fields, match type, relevancy
 * settings and concept filters. Only the format and the match type are checked when set.
 */
public class TgConceptInput 
{
	Vector  mProjectList ;
	String  mText ;
	String  mFormat ;
	String  mDocName ;
	int    mMatchType ;
	/**
	 * Each *Set flag records that its setter was called, so an explicit choice can be told apart
	 * from the default value.
	 */
	boolean mMatchTypeSet ;

    // format fields
    Vector  mFields;
    
    //relevancy setting
    boolean mUseRelCutoff ; 
    int   mRelevancyType ;
    float mDefaultRelCutoff ;
    boolean mGetOrigTerms ;

	//concept filtering 
	boolean mActivateAllConcepts ;
	boolean mActivateAllConceptsSet ;
	LinkedHashMap mActivateSubtreeConcepts ;
	Hashtable mActiveConcepts ;
	Hashtable mConceptPriorities ;

	//insert meta fields
	Hashtable mInsertMetaTopConcepts ;
	boolean   mMetaTopAllConcepts ;
	boolean   mMetaTopAllConceptsSet ;
	boolean   mInsertMetaInlineAllConcepts ;
	boolean   mInsertMetaInlineAllConceptsSet ;
	Hashtable mInsertMetaInlineConcepts ;
	boolean   mInsertMetaInlineConceptsSet ;

    public static final int MATCH_ALL = 0 ;
    public static final int MATCH_LONGEST = 1 ;
    public static final int MATCH_SHORTEST = 2 ;

	public static final int RELEVANCY_FREQUENCY = 1 ;
	public static final int RELEVANCY_ZONE = 2 ;


	
	/**
	*
	* Constructor.
	*/
	public TgConceptInput()
	{
	    super();

		mProjectList = new Vector() ;
	
		//concept filtering 
		mActivateAllConcepts = true ;
		mActivateAllConceptsSet = false ;

		// format fields
		mFields = new Vector() ;

		//relevancy setting
		mUseRelCutoff  = false ; 
		mRelevancyType = 0 ;
		mDefaultRelCutoff = 0.0F ;
		mGetOrigTerms  = false ;

		mActivateSubtreeConcepts = new LinkedHashMap() ;

		mActiveConcepts  = new Hashtable() ;
		mConceptPriorities  = new Hashtable() ;

		//insert meta fields
		mInsertMetaTopConcepts = new Hashtable() ;
		mMetaTopAllConcepts = false ;
		mMetaTopAllConceptsSet = false ;
		mInsertMetaInlineAllConcepts = false ;
		mInsertMetaInlineAllConceptsSet = false ;
		mInsertMetaInlineConcepts = new Hashtable() ;
		mInsertMetaInlineConceptsSet = false ;
		
		// The text starts empty rather than null. The name stays null until setName or setFile is
		// called.
		mText = new String() ;
		mFormat = "text" ;
		mDocName = null ;

		mMatchType = MATCH_ALL ;
		mMatchTypeSet = false ;
	}


	/**
	*
	* Add project to project list.
	* @param project path to the project
	*/
	public void addToProjectList(String project) 
	{
		mProjectList.add(project) ;
	}


	/**
	*
	* Set project list.
	* @param projectList a list of project paths
	*/
	public void setProjectList(String[] projectList)
	{
		// Appends to the existing list rather than replacing it. Call clearProjectList first to
		// replace the list.
		for (int i=0 ; i<projectList.length ; i++) {
			addToProjectList(projectList[i]) ;
		}
	}


	/**
	*
	* Get list of projects.
	* @return list of projects
	*/
	public String[] getProjectList() 
	{
		// Returns null, not an empty array, when no project was added.
		int count = mProjectList.size() ;

		if (count == 0) {
			return null ;
		}

		String[] projectList = new String[count] ;
		
		for (int i=0 ; i<count ; i++) {
			projectList[i] = (String)mProjectList.get(i) ;
		}

		return projectList ;
	}


	/**
	*
	* Empty the project list.
	*/
	public void clearProjectList() 
	{
		mProjectList.clear() ;
	}


	/**
	*
	* Activate/deactivate all concepts.
	* @param activate true if all concepts should be activated
	*/
	public void activateAllConcepts(boolean activate)
	{
		mActivateAllConcepts = activate ;
		mActivateAllConceptsSet = true ;
	}


	/**
	*
	* Set a String to be processed.
	* @param text the text to be processed as a String
	*/
	public void setText(String text)
	{
		mText = text ;
	}


	/**
	*
	* Set an InputStream to be processed.
	* @param inputStream the text to be processed as an InputStream
	* @exception Exception if the text cannot be set
	*/
	public void setText(InputStream inputStream) throws Exception
	{
		setText(inputStream,null) ;
	}


	/**
	*
	* Set an InputStream to be processed.
	* @param inputStream the text to be processed as an InputStream
	* @param enc the encoding of the text
	* @exception Exception if the text cannot be set
	*/
	public void setText(InputStream inputStream,String enc) throws Exception 
	{
		if (enc != null){
			setText(new InputStreamReader(inputStream,enc)) ;
		} else {
		// Without an encoding, the platform default charset is used.
		setText(new InputStreamReader(inputStream)) ;
		}
	}


	/**
	*
	* Set a Reader to be processed.
	* @param readerObj the text to be processed as a Reader
	* @exception Exception if the text cannot be set
	*/
	public void setText(Reader readerObj) throws Exception
	{
		// Every line, the last included, ends in "\n" whatever terminator the source used, so
		// "a\r\nb" becomes "a\nb\n".
		BufferedReader reader = new BufferedReader(readerObj);
		String line ;
		StringBuffer sb = new StringBuffer() ;

		while ((line = reader.readLine()) != null) {
			sb.append(line + "\n") ;
		}

		mText = sb.toString() ;
	}


	/**
	*
	* Set a File to be processed.
	* @param fileObj the text to be processed as a File
	* @exception Exception if the text cannot be set
	*/
	public void setFile(File fileObj) throws Exception
	{
		// The name is set only after the text was read, so a failed read leaves the previous name.
		try (FileReader reader = new FileReader(fileObj)) {
			setText(reader) ;
		}
		setName(fileObj.getAbsolutePath()) ;
	}


	/**
	*
	* Set a file to be processed.
	* @param fileName the text to be processed as a file
	* @exception Exception if the text cannot be set
	*/
	public void setFile(String fileName) throws Exception
	{
		File fileObj = new File(fileName) ;
		setFile(fileObj) ;
	}


	/**
	*
	* Get the text to be processed.
	* @return the text to be processed as a String
	*/
	public String getText()
	{
		return mText ;
	}


	/**
	*
	* Set the format of the text.
	* @param format the format of the text
	* @exception TgConceptException if the format is unknown
	*/
	public void setFormat(String format) throws Exception
	{
		// Matching ignores case and the value is stored lowercase, so "HTML" becomes "html". An
		// unknown format throws and keeps the previous one.
		if (format.equalsIgnoreCase("text") || format.equalsIgnoreCase("xml") 
				|| format.equalsIgnoreCase("html") ) {
			mFormat = format.toLowerCase() ;
		} else {
			throw new TgConceptException("Unknown format: '" + format + "'") ;
		}
	}



	/**
	*
	* Set the name of the InputStream.
	* @param name the name of the InputStream
	*/
	public void setName(String name)
	{
		mDocName = new String(name);
	}

	/**
	*
	* Get the name of the InputStream.
	* @return the name of the InputStream
	*/
	public String getName()
	{
		return mDocName ;
	}


	/**
	*
	* Add a field parameter.
	* @param name the value of the next field
	*/
	public void setField(String name)
	{
		mFields.add(name) ;
	}


	/**
	*
	* Set the list of fields.
	* @param fields the fields to be set
	*/
	public void setFieldsList(String[] fields)
	{
		for (int i=0 ; i<fields.length ; i++) {
			setField(fields[i]) ;
		}
	}


	/**
	*
	* Get a list of fields.
	* @return a list of Fields
	*/
	public String[] getFieldsList()
	{
		int count = mFields.size() ;

		// Returns null, not an empty array, when no field was added.
		if (count == 0) {
			return null ;
		}

		String[] fieldList = new String[count] ;
		
		for (int i=0 ; i<count ; i++) {
			fieldList[i] = (String)mFields.get(i) ;
		}

		return fieldList ;
	}


	/**
	*
	* Clear the list of Fields.
	*/
	public void clearFieldsList() 
	{
		mFields.clear() ;
	}

	

	/**
	*
	* Activate/deactivate given single concept.
	* @param name name of the concept
	* @param activate  true if the concept should be activated
	*/
	public void activateConcept(String name,boolean activate)
	{
		Boolean bool = new Boolean(activate) ;
		// A later call for the same name replaces the earlier flag. Hashtable rejects a null name.
		mActiveConcepts.put(name,bool) ;
	}


	/**
	*
	* Activate/deactivate concept subtree.
	* @param name name of the top concept of the subtree
	* @param activate  true if the concept should be activated
	*/
	public void activateConceptSubtree(String name,boolean activate) 
	{
		Boolean bool = new Boolean(activate) ;
		// LinkedHashMap keeps the order in which subtrees were first added. Re-adding a name
		// changes its flag but not its place.
		mActivateSubtreeConcepts.put(name,bool) ;
	}


	/**
	*
	* Set Meta Top for all concepts. 
	* @param activate true if we want to dump concept codes for all concepts
	*/
	public void setInsertMetaTopAllConcepts(boolean activate) 
	{
		mMetaTopAllConcepts = activate ;
		mMetaTopAllConceptsSet = true ;
	}


	/**
	*
	* Set Meta Inline for all concepts. 
	* @param activate true if we wish to insert dump concept codes for all concepts
	*/
	public void setInsertMetaInlineAllConcepts(boolean activate) 
	{
		// The all-concepts inline choice discards any per-field lists.
		// setInsertMetaInlineConcepts clears this flag again, so the last call wins.
		mInsertMetaInlineAllConcepts = activate ;
		mInsertMetaInlineAllConceptsSet = true ;
		mInsertMetaInlineConcepts.clear() ;
		mInsertMetaInlineConceptsSet = false ;
	}


	/**
	*
	* Set meta top codes insert for the given concept. 
	* @param name name of the concept to be marked insertMetaTop
	* @param activate  true if we wish to dump concept codes for the concept
	*/
	public void setInsertMetaTopConcepts(String name, boolean activate) 
	{
		Boolean bool = new Boolean(activate) ;
		mInsertMetaTopConcepts.put(name, bool) ;
	}


	/**
	*
	* Set meta inline codes insert for the given concept. 
	* @param field field for which the concept should be marked insertMetaInline
	* @param name name of the concept to be marked insertMetaInline
	*/
	public void setInsertMetaInlineConcepts(String field, String name) 
	{
		// Names for one field build up as a single comma-separated string: adding "A" and then "B"
		// for "title" gives "A,B". Duplicates are kept.
		StringBuffer newData = (StringBuffer)(mInsertMetaInlineConcepts.get(field)) ;
		if (newData == null){ 
			newData = new StringBuffer(name) ;
		} else { 
            newData.append(",") ;
            newData.append(name) ;
        } ;
		// This put is needed only for the first name of a field. Later names change the stored
		// buffer in place.
		mInsertMetaInlineConcepts.put(field, newData) ;
		mInsertMetaInlineConceptsSet = true ;
		// A per-field entry overrides any earlier all-concepts inline setting.
		mInsertMetaInlineAllConceptsSet = false ;
	}


    /**
    *
    * Set how sentences with multiple possible hits should be processed.
    * @param matchType the match type
    * @exception Exception is thrown if invalid match type is given
    */
    public void setMatchType(int matchType) throws Exception
    {
		// Only the three MATCH_ constants are accepted. Any other value throws and keeps the
		// previous type.
		switch (matchType) {
			case MATCH_ALL:
			case MATCH_LONGEST:
			case MATCH_SHORTEST:
				mMatchType = matchType ;
				mMatchTypeSet = true ;
				break ;
			default:
				throw new TgConceptException("Invalid match type") ;
		}
    }


	/**
	* Get match type.
	* @return the match type
	*/
	public int getMatchType() 
	{
		return mMatchType ;
	}


	/**
	* 
	* Set the priority of the concept.
	* @param name name of the concept
	* @param priority priority of the concept
	*/
	public void setPriority(String name, int priority)
	{
		// A later priority for the same name replaces the earlier one.
		Integer num = new Integer(priority) ;
		mConceptPriorities.put(name,num) ;
	}


	/**
	* 
	* Set whether filtering with relevancy cutoff should be performed.
	* @param use if true, filter using relevancy cutoffs
	*/
	public void setUseRelevancyCutoff(boolean use) 
	{
		mUseRelCutoff = use ;
	}


	/**
	* 
	* Returns true if filtering with relevancy cutoff is performed.
	* @return true if relevancy cutoff is used for filtering
	*/
	public boolean getUseRelevancyCutoff() 
	{
		return mUseRelCutoff ;
	}


	/**
	* 
	* Set type of relevancy cutoff (frequency/zone),
	* @param type type of relevancy
	*/
	public void setRelevancyType(int type)
	{
		// Only 1 and 2 are stored. Other values are silently ignored, so the type stays 0 until a
		// valid one is given.
		if (type > 0  && type < 3) {
			mRelevancyType = type ;
		}
	}


	/**
	* 
	* Queries relevancy type
	* @return type of relevancy cutoff
	*/
	public int getRelevancyType() 
	{
		return mRelevancyType ;
	}

	
	/**
	* 
	* Sets default relevancy cutoff 
	* @param cutoff default relevancy cutoff
	*/
	public void setDefaultRelevancyCutoff(float cutoff) 
	{
		mDefaultRelCutoff = cutoff ;
	}


	/**
	* 
	* Queries default relevancy cutoff 
	* @return default relevancy cutoff
	*/
	public float getDefaultRelevancyCutoff() 
	{
		return mDefaultRelCutoff ;
	}


	/**
	* 
	* Sets whether all original terms need to be collected
	* @param collect true if original terms should be collected
	*/
	public void setGetOriginalTerms(boolean collect) 
	{
		mGetOrigTerms = collect ;
	}


	/**
	* 
	* Returns TRUE if all original terms need to be collected
	* @return TRUE if original terms should be collected
	*/
	public boolean getGetOriginalTerms() 
	{
		return mGetOrigTerms ;
	}


}
