package com.tormemex.catcon;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Holds categorization results for one query, grouped per project. Only one project, selected with
 * setCurrentProject, is read or written at a time.
 */
public class TgMCatQueryResult {
	private String[] project_names;
	private int current_project_id;
	private byte[] doc_text;
	/**
	 * One Vector per project, in the same order as project_names. Entries are created eagerly in
	 * the constructors, so none is ever null.
	 */
	private Vector[] project_matched_categories;
	private Vector[] project_categories_list;
	/**
	 * matched_categories and categories_list always point at the current project's entries in the
	 * two per-project arrays, so every add and get method acts on the current project only.
	 */
	private Vector matched_categories;
	private Vector categories_list;

	/**
	 * Constructor for query results without an associated document text. The
	 * first project is selected as the current project.
	 * 
	 * @param project_names
	 *            Names of the projects of the query
	 * @throws Exception
	 *             Generic exception
	 */
	public TgMCatQueryResult(final String[] project_names) throws Exception {
		// Save projects names
		this.project_names = project_names;

		// Initialize current project
		this.current_project_id = 0;

		// Initialize doc_text
		this.doc_text = null;

		// Initialize vectors of matched categories per project
		this.project_matched_categories = new Vector[project_names.length];
		this.project_categories_list = new Vector[project_names.length];
		for (int i = 0; i < this.project_names.length; i++) {
			this.project_matched_categories[i] = new Vector();
			this.project_categories_list[i] = new Vector();
		}
		// project_names must be non-empty: with a zero-length array, index 0 throws
		// ArrayIndexOutOfBoundsException.
		this.matched_categories = this.project_matched_categories[this.current_project_id];
		this.categories_list = this.project_categories_list[this.current_project_id];
	}

	/**
	 * Constructor loading query results associated to a document text. After
	 * loading the results using the other methods of this class, the
	 * getMatchPhrase and getMatchOriginalTerm methods may be used.
	 * 
	 * @param project_names
	 *            Names of the projects of the query
	 * @param doc_text
	 *            Document text (as byte[] array)
	 * @throws Exception
	 *             Generic exception
	 */
	public TgMCatQueryResult(final String[] project_names, final byte[] doc_text)
			throws Exception {
		// The encoding argument is ignored by the target constructor. Match positions are always
		// decoded as UTF-8.
		this(project_names, doc_text, null);
	}

	/**
	 * Constructor loading query results associated to a document text. After
	 * loading the results using the other methods of this class, the
	 * getMatchPhrase and getMatchOriginalTerm methods may be used.
	 * 
	 * @param project_names
	 *            Names of the projects of the query
	 * @param doc_text
	 *            Document text (as byte[] array)
	 * @param encoding
	 *            Unused
	 * @throws Exception
	 *             Generic exception
	 */
	public TgMCatQueryResult(final String[] project_names,
			final byte[] doc_text, final String encoding) throws Exception {
		// Save projects names
		this.project_names = project_names;

		// Initialize current project
		this.current_project_id = 0;

		// Save doc_text
		this.doc_text = doc_text;

		// Initialize vectors of matched categories per project
		this.project_matched_categories = new Vector[project_names.length];
		this.project_categories_list = new Vector[project_names.length];
		for (int i = 0; i < this.project_names.length; i++) {
			this.project_matched_categories[i] = new Vector();
			this.project_categories_list[i] = new Vector();
		}
		// The caller's project_names array is stored without copying, as is doc_text.
		this.matched_categories = this.project_matched_categories[this.current_project_id];
		this.categories_list = this.project_categories_list[this.current_project_id];
	}

	public String getCurrentProject() {
		return project_names[this.current_project_id];
	}

	/**
	 * Selects which project's results later add and get calls use.
	 */
	public void setCurrentProject(final String name) {
		int id = -1;
		for (int i = 0; i < this.project_names.length; i++) {
			// The loop does not stop at the first hit, so with duplicate names the last matching
			// index wins. A null name throws NullPointerException.
			if (name.equals(this.project_names[i])) {
				id = i;
			}
		}
		if (id < 0) {
			// The method declares no checked exception, so TgMCatException must be unchecked. The
			// current project is left unchanged when the name is unknown.
			throw new TgMCatException("Project \"" + name
					+ "\" was not specified for this query");
		}
		this.current_project_id = id;
		// Both aliases must be reassigned together, or adds and reads would go to different
		// projects.
		this.matched_categories = this.project_matched_categories[this.current_project_id];
		this.categories_list = this.project_categories_list[this.current_project_id];
	}

	public String[] getProjectNames() {
		// Returns the stored array itself, so changes to it affect name lookups.
		return project_names;
	}

	/**
	 * Register a matched category in the current project.
	 * 
	 * @param contextName
	 *            Context name for categories
	 * @param relevance
	 *            Relevance of the category
	 * @param isAboveRelCutoff
	 *            Whether the relevance of this category is considered "high
	 *            enough" by the server. Values above 0 mean true.
	 * @param metadata
	 *            List of the category metadata
	 * @return index int value representing the index of added category
	 */
	public int addCategory(final String contextName, final float relevance,
			final int isAboveRelCutoff, final ArrayList metadata) {
		this.matched_categories.add(new MatchedCategory(contextName, relevance,
				isAboveRelCutoff, metadata));

		// The index is only meaningful within the project that was current when the category was
		// added.
		return this.matched_categories.size() - 1;
	}

	/**
	 * Register a match occurrence for a previous category, whose index has been
	 * returned by a corresponding addCategory() call. The extent is the word or
	 * phrase which was matched. It is given by the position of the first
	 * character (start) and last character (end), starting at 0 for the first
	 * character.
	 * 
	 * @param category_idx
	 *            Index of the corresponding category returned by prior
	 *            addCategory() call
	 * @param start
	 *            Index of extent start (0-based)
	 * @param end
	 *            Index of extent end (0-based)
	 * @return index of the added match
	 * @see getMatchPhrase
	 */
	public int addCategoryMatch(final int category_idx, final int start,
			final int end) {
		MatchedCategory category = (MatchedCategory) (this.matched_categories
				.get(category_idx));
		category.addMatch(start, end);

		// The index counts extents of this one category, starting at 0.
		return category.match_extents.size() - 1;
	}

	/**
	 * Register the original term matched at some match location for a previous
	 * category, whose index has been returned by a corresponding addCategory()
	 * call. It is important to note that (start, end) extents should not
	 * accumulate, so this call should be made before any new extent is seen
	 * (via an addCategoryMatch() call), thus associating the original term with
	 * the just finished extent. These extent and term locations will make it
	 * possible later to highlight all the original terms which have been
	 * matched in a category.
	 * 
	 * @param category_idx
	 *            Index of the corresponding category returned by prior
	 *            addCategory() call
	 * @param orig_term
	 *            String of the original term matched in the last match
	 *            occurrence
	 * @return index of the added original term
	 * @see getMatchOriginalTerm
	 */
	public int addCategoryOriginalTerm(final int category_idx,
			final String orig_term) {
		MatchedCategory category = (MatchedCategory) (this.matched_categories
				.get(category_idx));
		// The term is appended, not tied to a particular extent. Its pairing with an extent comes
		// only from the call order described above.
		category.addOrigTerm(orig_term);

		return category.orig_terms.size() - 1;
	}

	/**
	 * Add a category with metadata to the category list.
	 * 
	 * @param name
	 *            Name of category
	 * @param metadata
	 *            List of the category metadata
	 * @return index of the added category
	 */
	public int addToCategoryListWithMetadata(final String name,
			final ArrayList metadata) {
		// categories_list can hold both itemCategory objects and plain Strings. The metadata
		// getters cast to itemCategory and getCategoryNameInCategoryList casts to String, so each
		// entry must be read with the getter matching how it was added, or a ClassCastException
		// follows.
		this.categories_list.add(new itemCategory(name, metadata));
		return this.categories_list.size() - 1;
	}

	/**
	 * Returns the name of a category with metadata in the category list, or an
	 * empty string if the category has no metadata.
	 * 
	 * @param i
	 *            Category index requested
	 * @return Category name stored for index i
	 */
	public String getCategoryNameWithMetadataInCategoryList(final int i) {
		itemCategory item = (itemCategory) (this.categories_list.get(i));

		// An entry with an empty metadata list returns "" even though it has a name.
		if (item.metadata.size() > 0) {
			return TgCatConServerHelper.unescapeString(item.name);
		} else {
			return "";
		}
	}

	/**
	 * Returns the first metadata of a category in the category list
	 * 
	 * @param i
	 *            Category index requested
	 * @return First metadata stored for index i
	 */
	public String getCategoryMetaDataInCategoryList(final int i) {
		itemCategory item = (itemCategory) (this.categories_list.get(i));

		if (item.metadata.size() > 0) {
			// Metadata slots used by these getters: 0 first, 1 unique ID, 2 comments, 3 related
			// links, 4 author, 5 creation date, 6 modification date, 7 rule status. A list too
			// short for a slot yields "". A null list throws, and a non-String element fails the
			// cast.
			return TgCatConServerHelper.unescapeString((String) item.metadata
					.toArray()[0]);
		} else {
			return "";
		}
	}

	/**
	 * Returns a category Unique ID metadata
	 * 
	 * @param i
	 *            Category index requested
	 * @return Category Unique ID metadata stored for index i
	 */
	public String getCategoryUniqueIDMetaDataInCategoryList(final int i) {
		itemCategory item = (itemCategory) (this.categories_list.get(i));

		if (item.metadata.size() > 1) {
			return TgCatConServerHelper.unescapeString((String) item.metadata
					.toArray()[1]);
		} else {
			return "";
		}
	}

	/**
	 * Returns a category comments metadata
	 * 
	 * @param i
	 *            Category index requested
	 * @return Category comments metadata stored for index i
	 */
	public String getCategoryCommentsMetaDataInCategoryList(final int i) {
		itemCategory item = (itemCategory) (this.categories_list.get(i));

		if (item.metadata.size() > 2) {
			return TgCatConServerHelper.unescapeString((String) item.metadata
					.toArray()[2]);
		} else {
			return "";
		}
	}

	/**
	 * Returns a category related links metadata
	 * 
	 * @param i
	 *            Category index requested
	 * @return Category related links metadata stored for index i
	 */
	public String getCategoryRelatedLinksMetaDataInCategoryList(final int i) {
		itemCategory item = (itemCategory) (this.categories_list.get(i));

		if (item.metadata.size() > 3) {
			return TgCatConServerHelper.unescapeString((String) item.metadata
					.toArray()[3]);
		} else {
			return "";
		}
	}

	/**
	 * Returns a category author metadata
	 * 
	 * @param i
	 *            Category index requested
	 * @return Category author metadata stored for index i
	 */
	public String getCategoryAuthorMetaDataInCategoryList(final int i) {
		itemCategory item = (itemCategory) (this.categories_list.get(i));

		if (item.metadata.size() > 4) {
			return TgCatConServerHelper.unescapeString((String) item.metadata
					.toArray()[4]);
		} else {
			return "";
		}
	}

	/**
	 * Returns a category creation date metadata
	 * 
	 * @param i
	 *            Category index requested
	 * @return Category creation date metadata stored for index i
	 */
	public String getCategoryCreationDateMetaDataInCategoryList(final int i) {
		itemCategory item = (itemCategory) (this.categories_list.get(i));

		if (item.metadata.size() > 5) {
			return TgCatConServerHelper.unescapeString((String) item.metadata
					.toArray()[5]);
		} else {
			return "";
		}
	}

	/**
	 * Returns a category modification date metadata
	 * 
	 * @param i
	 *            Category index requested
	 * @return Category modification date metadata stored for index i
	 */
	public String getCategoryModificationDateMetaDataInCategoryList(final int i) {
		itemCategory item = (itemCategory) (this.categories_list.get(i));

		if (item.metadata.size() > 6) {
			return TgCatConServerHelper.unescapeString((String) item.metadata
					.toArray()[6]);
		} else {
			return "";
		}
	}

	/**
	 * Returns a category rule status metadata
	 * 
	 * @param i
	 *            Category index requested
	 * @return Category rule status metadata stored for index i
	 */
	public String getCategoryRuleStatusMetaDataInCategoryList(final int i) {
		itemCategory item = (itemCategory) (this.categories_list.get(i));

		if (item.metadata.size() > 7) {
			// "1" maps to COMPLETED, "2" to PENDING and any other value to UNKNOWN. A missing slot
			// returns "" rather than UNKNOWN.
			String status = TgCatConServerHelper
					.unescapeString((String) item.metadata.toArray()[7]);
			if (status.equals("1")) {
				return "COMPLETED";
			} else if (status.equals("2")) {
				return "PENDING";
			} else
				return "UNKNOWN";
		} else {
			return "";
		}
	}

	/**
	 * Add a category name to the category list.
	 * 
	 * @param name
	 *            Name of category
	 * @return index of the added category
	 */
	public int addToCategoryList(final String name) {
		this.categories_list.add(name);
		return this.categories_list.size() - 1;
	}

	/**
	 * Returns the document text.
	 * 
	 * @return the doc_text
	 */
	public byte[] getDocumentText() {
		return this.doc_text;
	}

	/**
	 * Sets the doc_text
	 * 
	 * @param doc_text
	 *            Escaped document text
	 * @param encoding
	 *            Encoding used to convert the text to bytes
	 */
	public void setDocumentText(final String doc_text, final String encoding) {
		try {
			// The text is unescaped before encoding, so doc_text holds the bytes that the match
			// offsets refer to.
			this.doc_text = TgCatConServerHelper.unescapeString(doc_text)
					.getBytes(encoding);
		} catch (UnsupportedEncodingException e) {
			// On failure the message is printed and doc_text keeps its previous value.
			System.err.println("Unsupported encoding " + encoding
					+ " for synonym replacement text");
		}
	}

	/**
	 * Returns the number of categories in the category list of the current
	 * project.
	 * 
	 * @return number Categories in Category List of documents
	 */
	public int getNbCategoriesInCategoryList() {
		return this.categories_list.size();
	}

	/**
	 * Returns a category name that was stored in the category list.
	 * 
	 * @param i
	 *            Category index requested
	 * @return Category name stored for index i
	 */
	public String getCategoryNameInCategoryList(final int i) {
		// Only valid for entries added with addToCategoryList.
		return (String) (this.categories_list.get(i));
	}

	/**
	 * Returns the number of categories that where found for the current
	 * document. The result queries can be made from the 0 -
	 * getNbCategories()-1 range of integers.
	 * 
	 * @return number Category matches
	 * @see getCategoryName
	 */
	public int getNbCategories() {
		return this.matched_categories.size();
	}

	/**
	 * Returns the name of a matched category, whose index has been returned by
	 * a corresponding addCategory() call.
	 * 
	 * @param i
	 *            Category index requested
	 * @return Category name stored for index i
	 * @see addCategory
	 * @see getNbCategories
	 */
	public String getCategoryName(final int i) {
		// The index must come from the current project's matched categories.
		return ((MatchedCategory) this.matched_categories.get(i)).name;
	}

	/**
	 * Returns the first metadata of a matched category
	 * 
	 * @param i
	 *            Category index requested
	 * @return First metadata stored for index i
	 */
	public String getCategoryMetaData(final int i) {
		MatchedCategory cat = (MatchedCategory) (this.matched_categories.get(i));

		if (cat.metadata.size() > 0) {
			return TgCatConServerHelper.unescapeString((String) cat.metadata
					.toArray()[0]);
		} else {
			return "";
		}
	}

	/**
	 * Returns a category numerical unique ID metadata
	 * 
	 * @param i
	 *            Category index requested
	 * @return Category unique ID metadata stored for index i
	 */
	public String getCategoryUniqueIDMetaData(final int i) {
		MatchedCategory cat = (MatchedCategory) (this.matched_categories.get(i));

		if (cat.metadata.size() > 1) {
			return TgCatConServerHelper.unescapeString((String) cat.metadata
					.toArray()[1]);
		} else {
			return "";
		}
	}

	/**
	 * Returns a category comments metadata
	 * 
	 * @param i
	 *            Category index requested
	 * @return Category comments metadata stored for index i
	 */
	public String getCategoryCommentsMetaData(final int i) {
		MatchedCategory cat = (MatchedCategory) (this.matched_categories.get(i));

		if (cat.metadata.size() > 2) {
			return TgCatConServerHelper.unescapeString((String) cat.metadata
					.toArray()[2]);
		} else {
			return "";
		}
	}

	/**
	 * Returns a category related links metadata
	 * 
	 * @param i
	 *            Category index requested
	 * @return Category related links metadata stored for index i
	 */
	public String getCategoryRelatedLinksMetaData(final int i) {
		MatchedCategory cat = (MatchedCategory) (this.matched_categories.get(i));

		if (cat.metadata.size() > 3) {
			return TgCatConServerHelper.unescapeString((String) cat.metadata
					.toArray()[3]);
		} else {
			return "";
		}
	}

	/**
	 * Returns a category author metadata
	 * 
	 * @param i
	 *            Category index requested
	 * @return Category author metadata stored for index i
	 */
	public String getCategoryAuthorMetaData(final int i) {
		MatchedCategory cat = (MatchedCategory) (this.matched_categories.get(i));

		if (cat.metadata.size() > 4) {
			return TgCatConServerHelper.unescapeString((String) cat.metadata
					.toArray()[4]);
		} else {
			return "";
		}
	}

	/**
	 * Returns a category creation date metadata
	 * 
	 * @param i
	 *            Category index requested
	 * @return Category creation date metadata stored for index i
	 */
	public String getCategoryCreationDateMetaData(final int i) {
		MatchedCategory cat = (MatchedCategory) (this.matched_categories.get(i));

		if (cat.metadata.size() > 5) {
			return TgCatConServerHelper.unescapeString((String) cat.metadata
					.toArray()[5]);
		} else {
			return "";
		}
	}

	/**
	 * Returns a category modification date metadata
	 * 
	 * @param i
	 *            Category index requested
	 * @return Category modification date metadata stored for index i
	 */
	public String getCategoryModificationDateMetaData(final int i) {
		MatchedCategory cat = (MatchedCategory) (this.matched_categories.get(i));

		if (cat.metadata.size() > 6) {
			return TgCatConServerHelper.unescapeString((String) cat.metadata
					.toArray()[6]);
		} else {
			return "";
		}
	}

	/**
	 * Returns a category rule status metadata
	 * 
	 * @param i
	 *            Category index requested
	 * @return Category rule status metadata stored for index i
	 */
	public String getCategoryRuleStatusMetaData(final int i) {
		MatchedCategory cat = (MatchedCategory) (this.matched_categories.get(i));

		if (cat.metadata.size() > 7) {
			// Same mapping as the category-list variant: "1", "2", otherwise UNKNOWN, or "" when
			// there are fewer than 8 slots.
			String status = TgCatConServerHelper
					.unescapeString((String) cat.metadata.toArray()[7]);
			if (status.equals("1")) {
				return "COMPLETED";
			} else if (status.equals("2")) {
				return "PENDING";
			} else
				return "UNKNOWN";
		} else {
			return "";
		}
	}

	/**
	 * Returns the relevance for a previous category, whose index has been
	 * returned by a corresponding addCategory() call.
	 * 
	 * @param i
	 *            Category index requested
	 * @return Category relevance stored for index i
	 * @see addCategory
	 * @see getNbCategories
	 */
	public float getCategoryRelevance(final int i) {
		return ((MatchedCategory) this.matched_categories.get(i)).relevance;
	}

	/**
	 * Returns true if the category was registered as above the relevance
	 * cutoff.
	 * 
	 * @param i
	 *            Category index requested
	 * @return Whether category i is above the relevance cutoff
	 * @see addCategory
	 * @see getNbCategories
	 */
	public boolean getCategoryIsAboveRelCutoff(final int i) {
		return ((MatchedCategory) this.matched_categories.get(i)).isAboveRelCutoff;
	}

	/**
	 * Returns the number of match extents for a previous category, whose index
	 * has been returned by a corresponding addCategory() call. The result
	 * queries start from match_nb 0.
	 * 
	 * @param i
	 *            Category index requested
	 * @return Category number of matches for category i
	 * @see addCategory
	 * @see getNbCategories
	 */
	public int getNbMatchesForCategory(final int i) {
		return ((MatchedCategory) this.matched_categories.get(i)).match_extents
				.size();
	}

	/**
	 * Convert a UTF-8 coded position to a position in unicode characters
	 * 
	 * @param start
	 *            Position in bytes of the first character
	 * @param bytesLen
	 *            Number of bytes to decode
	 * @return Number of characters decoded, or 0 on error
	 */
	private int utf8ToCharPos(final int start, final int bytesLen) {
		// Decodes bytesLen bytes of doc_text starting at start. For example, if doc_text starts
		// with the two UTF-8 bytes of "é" followed by "a", then utf8ToCharPos(0, 3) returns 2.
		int res = 0;
		try {
			res = (new String(doc_text, start, bytesLen, "UTF-8")).length();
		} catch (Exception e) {
			// A null doc_text or a range outside the array also ends up here, so such failures
			// return 0 instead of throwing.
			res = 0;
		}

		return res;
	}

	/**
	 * Returns the beginning position in document of a phrase matched by the
	 * query engine. Indeed, a single category number may be associated with
	 * multiple phrase matches in a single document, so the additional match_nb
	 * parameter is present to condition the category_nb to get the right match
	 * occurrence. Positions start at 0.
	 * 
	 * @param category_nb
	 *            Category number (in current document)
	 * @param match_nb
	 *            Match occurrence number of this category in current document
	 * @return Start position for match occurrence
	 * @see getNbCategories
	 * @see getCategoryName
	 * @see getNbMatchesForCategory
	 * @see getMatchEndPosition
	 */
	public int getMatchStartPosition(final int category_nb, final int match_nb) {
		// Decoding from byte 0 up to the stored byte offset gives the number of characters before
		// that offset, which is the character position. For example, "éa" with start byte 2 gives
		// character 1.
		return this.utf8ToCharPos(
				0,
				((MatchExtent) (((MatchedCategory) this.matched_categories
						.get(category_nb)).match_extents.get(match_nb))).start);
	}

	/**
	 * Returns the beginning position in document of a phrase matched by the
	 * query engine. Indeed, a single category number may be associated with
	 * multiple phrase matches in a single document, so the additional match_nb
	 * parameter is present to condition the category_nb to get the right match
	 * occurrence. Positions start at 0. This function is carried out just for
	 * files in ASCII charset.
	 * 
	 * @param category_nb
	 *            Category number (in current document)
	 * @param match_nb
	 *            Match occurrence number of this category in current document
	 * @return Start position for match occurrence
	 * @see getNbCategories
	 * @see getCategoryName
	 * @see getNbMatchesForCategory
	 * @see getMatchEndPosition
	 */
	public int getMatchStartPositionASCII(final int category_nb,
			final int match_nb) {
		// Returns the raw byte offset without decoding. This matches the character position only
		// when every character is one byte.
		return ((MatchExtent) (((MatchedCategory) this.matched_categories
				.get(category_nb)).match_extents.get(match_nb))).start;
	}

	/**
	 * Returns the end position in document of a phrase matched by the query
	 * engine. Indeed, a single category number may be associated with multiple
	 * phrase matches in a single document, so the additional match_nb parameter
	 * is present to condition the category_nb to get the right match
	 * occurrence. Positions start at 0.
	 * 
	 * @param category_nb
	 *            Category number (in current document)
	 * @param match_nb
	 *            Match occurrence number of this category in current document
	 * @return End position for match occurrence
	 * @see getNbCategories
	 * @see getCategoryName
	 * @see getNbMatchesForCategory
	 * @see getMatchStartPosition
	 */
	public int getMatchEndPosition(final int category_nb, final int match_nb) {
		// Counts the characters in bytes 0 through end, the byte index of the match's last byte,
		// less one: the position of the match's last character.
		return this.utf8ToCharPos(
				0,
				((MatchExtent) (((MatchedCategory) this.matched_categories
						.get(category_nb)).match_extents.get(match_nb))).end + 1) - 1;
	}

	/**
	 * Returns the end position in document of a phrase matched by the query
	 * engine. Indeed, a single category number may be associated with multiple
	 * phrase matches in a single document, so the additional match_nb parameter
	 * is present to condition the category_nb to get the right match
	 * occurrence. Positions start at 0. This function is carried out just for
	 * files in ASCII charset.
	 * 
	 * @param category_nb
	 *            Category number (in current document)
	 * @param match_nb
	 *            Match occurrence number of this category in current document
	 * @return End position for match occurrence
	 * @see getNbCategories
	 * @see getCategoryName
	 * @see getNbMatchesForCategory
	 * @see getMatchStartPosition
	 */
	public int getMatchEndPositionASCII(final int category_nb,
			final int match_nb) {
		return ((MatchExtent) (((MatchedCategory) this.matched_categories
				.get(category_nb)).match_extents.get(match_nb))).end;
	}

	/**
	 * Returns the exact phrase that was matched by the query engine. Indeed, a
	 * single category number may be associated with multiple phrase matches in
	 * a single document, so the additional match_nb parameter is present to
	 * condition the category_nb to get the right match occurrence. Positions
	 * start at 0.
	 * 
	 * @param category_nb
	 *            Category number (in current document)
	 * @param match_nb
	 *            Match occurrence number of this category in current document
	 * @return Matched phrase
	 * @see getNbCategories
	 * @see getCategoryName
	 * @see getNbMatchesForCategory
	 * @see getMatchStartPosition
	 * @see getMatchEndPosition
	 */
	public String getMatchPhrase(final int category_nb, final int match_nb)
			throws Exception {
		MatchExtent extent = (MatchExtent) (((MatchedCategory) this.matched_categories
				.get(category_nb)).match_extents.get(match_nb));
		// The stored end is inclusive, so start 4 and end 8 select 5 bytes. A null doc_text (set
		// by the first constructor) makes this throw.
		return new String(doc_text, extent.start, extent.end - extent.start + 1,
				"UTF-8");
	}

	/**
	 * Returns the original term for the exact phrase that was matched by the
	 * query engine, or an empty string if no original term was recorded.
	 * Indeed, a single category number may be associated with multiple phrase
	 * matches in a single document, so the additional match_nb parameter is
	 * present to condition the category_nb to get the right match occurrence.
	 * Positions start at 0.
	 * 
	 * @param category_nb
	 *            Category number (in current document)
	 * @param match_nb
	 *            Match occurrence number of this category in current document
	 * @return Original term
	 * @see getNbCategories
	 * @see getCategoryName
	 * @see getNbMatchesForCategory
	 * @see getMatchPhrase
	 * @see getMatchStartPosition
	 * @see getMatchEndPosition
	 */
	public String getMatchOriginalTerm(final int category_nb,
			final int match_nb) throws Exception {
		// orig_terms is indexed by the same match_nb as match_extents. Exactly one
		// addCategoryOriginalTerm call per addCategoryMatch call keeps the two lists aligned.
		String origTerm = (String) (((MatchedCategory) this.matched_categories
				.get(category_nb)).orig_terms.get(match_nb));
		// This marker string means no original term was recorded for this match, and it is
		// returned as an empty string.
		if (origTerm.equals(TgCatConServerHelper.NO_ORIG_TERM)) {
			return "";
		} else {
			return TgCatConServerHelper.unescapeString(origTerm);
		}
	}

	/**
	 * A category-list entry: a name plus a positional metadata list stored by reference.
	 */
	private class itemCategory {
		public String name;
		public ArrayList metadata;

		public itemCategory(final String name, final ArrayList metadata) {
			this.name = name;
			this.metadata = metadata;
		}
	}

	/**
	 * A matched category with parallel lists of match extents and original terms.
	 */
	private class MatchedCategory {
		public String name;
		public float relevance;
		public boolean isAboveRelCutoff;
		public ArrayList metadata;
		public Vector match_extents;
		public Vector orig_terms;

		public MatchedCategory(final String name, final float relevance,
				final int isAboveRelCutoff, final ArrayList metadata) {
			this.name = name;
			this.relevance = relevance;

			// Only positive values mean above the cutoff. Zero and negative values both mean below
			// it.
			if (isAboveRelCutoff > 0) {
				this.isAboveRelCutoff = true;
			} else {
				this.isAboveRelCutoff = false;
			}

			this.metadata = metadata;

			this.match_extents = new Vector();
			this.orig_terms = new Vector();
		}

		public void addMatch(final int start, final int end) {
			this.match_extents.add(new MatchExtent(start, end));
		}

		public void addOrigTerm(final String orig_term) {
			this.orig_terms.add(orig_term);
		}
	}

	/**
	 * Byte offsets into doc_text, with end inclusive.
	 */
	private class MatchExtent {
		public int start;
		public int end;

		MatchExtent(final int start, final int end) {
			this.start = start;
			this.end = end;
		}
	}
}
