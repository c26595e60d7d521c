/*
 * Stand-in for the categorization server that the catcon handles (TgConceptHandle, TgLiTiHandle,
 * TgMCatHandle, TgPredicateHandle) talk to. The real server is a host that cannot be had here; this
 * small replacement serves the project files of one folder over the same line protocol and
 * computes every answer from the document and those files.
 *
 * Run: java stubs/CatConServer.java PORT FOLDER   (PORT 0 takes a free port; the first line on
 * standard output is "listening on port N").
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CatConServer {
	static final String[] KINDS = { "concepts", "liti", "mcat", "predicates" };
	static final String[] UPLOAD_TYPES = { "T_CONCEPTS", "T_LITI", "T_MCATOBJ" };
	static final String NO_TERM = "__TG_ZQX__";
	static final int ALL = 0, LONGEST = 1, SHORTEST = 2;

	static File folder;
	// kind -> List of Project sorted by name; replaced as a whole on every load
	static Map projects = new HashMap();

	public static void main(String[] args) throws Exception {
		folder = new File(args[1]);
		List errors = new ArrayList();
		load(errors);
		for (int i = 0; i < errors.size(); i++) {
			System.err.println(errors.get(i));
		}
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
		System.out.println("listening on port " + server.getLocalPort());
		System.out.flush();
		for (;;) {
			new Thread(new Session(server.accept())).start();
		}
	}

	//-- Projects ---------------------------------------------------------------

	static class Term {
		String text;  // the term as written
		String label; // its canonical label, or null
	}

	static class Entry {
		String path;
		String type;                    // last segment of the path
		List terms = new ArrayList();   // of Term
		String[] rule;                  // tokens of a rule entry, null for a term entry
		String[] meta = new String[8];
	}

	static class Project {
		String name;
		List entries = new ArrayList(); // of Entry
	}

	static Project parse(String name, String kind, byte[] data) throws IOException {
		Project project = new Project();
		project.name = name;
		String[] lines = new String(data, "UTF-8").split("\r?\n", -1);
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			if (line.trim().length() == 0 || line.startsWith("#")) {
				continue;
			}
			if (line.indexOf('\t') < 0) {
				throw new IOException(name + "." + kind + " line " + (i + 1) + ": no TAB");
			}
			String[] fields = line.split("\t", -1);
			Entry entry = new Entry();
			entry.path = fields[0];
			entry.type = fields[0].substring(fields[0].lastIndexOf('/') + 1);
			if ((" " + fields[1]).matches(".*\\s@.*")) {
				entry.rule = fields[1].trim().split("\\s+");
			} else {
				String[] terms = fields[1].split("\\|");
				for (int j = 0; j < terms.length; j++) {
					Term term = new Term();
					int eq = terms[j].indexOf('=');
					term.text = (eq < 0 ? terms[j] : terms[j].substring(0, eq)).trim();
					term.label = eq < 0 ? null : terms[j].substring(eq + 1).trim();
					if (term.text.length() > 0) {
						entry.terms.add(term);
					}
				}
			}
			for (int m = 0; m < 8; m++) {
				entry.meta[m] = m + 2 < fields.length ? fields[m + 2] : "";
			}
			project.entries.add(entry);
		}
		return project;
	}

	// Reads FOLDER again; an invalid file is left out and its error added to errors.
	static synchronized void load(List errors) {
		Map fresh = new HashMap();
		File[] files = folder.listFiles();
		if (files == null) {
			files = new File[0];
		}
		for (int k = 0; k < KINDS.length; k++) {
			List list = new ArrayList();
			for (int i = 0; i < files.length; i++) {
				String file = files[i].getName();
				if (!file.endsWith("." + KINDS[k]) || !files[i].isFile()) {
					continue;
				}
				String name = file.substring(0, file.length() - KINDS[k].length() - 1);
				try {
					list.add(parse(name, KINDS[k], Files.readAllBytes(files[i].toPath())));
				} catch (IOException e) {
					errors.add(e.getMessage());
				}
			}
			Collections.sort(list, new Comparator() {
				public int compare(Object a, Object b) {
					return ((Project) a).name.compareTo(((Project) b).name);
				}
			});
			fresh.put(KINDS[k], list);
		}
		projects = fresh;
	}

	static synchronized List projectsOf(String kind) {
		return (List) projects.get(kind);
	}

	//-- Matching ---------------------------------------------------------------

	static class Match {
		Entry entry;
		Term term;
		int start, end; // characters, end exclusive
	}

	static class Fact {
		Entry entry;
		int start, end;
		List args = new ArrayList(); // of Match
	}

	// The document decoded as UTF-8, with the byte offset of every character and its words.
	static class Doc {
		String text;
		int[] byteAt;
		boolean[] inTag;
		List wordStarts = new ArrayList(), wordEnds = new ArrayList();

		Doc(byte[] bytes, String format) throws IOException {
			text = new String(bytes, "UTF-8");
			int n = text.length();
			byteAt = new int[n + 1];
			inTag = new boolean[n];
			boolean tags = format.equalsIgnoreCase("xml") || format.equalsIgnoreCase("html");
			boolean tag = false;
			int b = 0;
			for (int i = 0; i < n; i++) {
				char c = text.charAt(i);
				byteAt[i] = b;
				b += c < 0x80 ? 1 : c < 0x800 ? 2 : Character.isHighSurrogate(c) ? 4 : Character.isLowSurrogate(c) ? 0 : 3;
				if (tags && c == '<') {
					tag = true;
				}
				inTag[i] = tag;
				if (c == '>') {
					tag = false;
				}
				if (Character.isLetterOrDigit(c) && (i == 0 || !Character.isLetterOrDigit(text.charAt(i - 1)))) {
					wordStarts.add(Integer.valueOf(i));
				}
				if (Character.isLetterOrDigit(c) && (i == n - 1 || !Character.isLetterOrDigit(text.charAt(i + 1)))) {
					wordEnds.add(Integer.valueOf(i + 1));
				}
			}
			byteAt[n] = b;
		}

		boolean boundary(int i) {
			return i < 0 || i >= text.length() || !Character.isLetterOrDigit(text.charAt(i));
		}

		int nbWords() {
			return wordStarts.size();
		}

		int wordStart(int w) {
			return ((Integer) wordStarts.get(w)).intValue();
		}

		int wordEnd(int w) {
			return ((Integer) wordEnds.get(w)).intValue();
		}

		// the first word that ends after character pos
		int firstWord(int pos) {
			int w = 0;
			while (w < nbWords() && wordEnd(w) <= pos) {
				w++;
			}
			return w;
		}

		// the last word that starts before character end
		int lastWord(int end) {
			int w = nbWords() - 1;
			while (w > 0 && wordStart(w) >= end) {
				w--;
			}
			return w;
		}

		String bytes(int start, int end) {
			return byteAt[start] + "-" + (byteAt[end] - 1);
		}

		String words(int start, int end) {
			return firstWord(start) + "-" + lastWord(end);
		}
	}

	// Every occurrence of a term of the project's term entries, ignoring case, on word boundaries,
	// outside tags; sorted by start, the longer first.
	static List termMatches(Doc doc, Project project) {
		List matches = new ArrayList();
		String text = doc.text;
		for (int e = 0; e < project.entries.size(); e++) {
			Entry entry = (Entry) project.entries.get(e);
			for (int t = 0; t < entry.terms.size(); t++) {
				Term term = (Term) entry.terms.get(t);
				int n = term.text.length();
				for (int i = 0; i + n <= text.length(); i++) {
					if (text.regionMatches(true, i, term.text, 0, n) && doc.boundary(i - 1) && doc.boundary(i + n)
							&& !doc.inTag[i] && !doc.inTag[i + n - 1]) {
						Match match = new Match();
						match.entry = entry;
						match.term = term;
						match.start = i;
						match.end = i + n;
						matches.add(match);
					}
				}
			}
		}
		Collections.sort(matches, new Comparator() {
			public int compare(Object a, Object b) {
				Match x = (Match) a, y = (Match) b;
				return x.start != y.start ? x.start - y.start : y.end - x.end;
			}
		});
		return matches;
	}

	// Among overlapping matches keeps the longest or the shortest; ALL keeps every one.
	static List overlaps(List matches, final int mode) {
		if (mode == ALL) {
			return matches;
		}
		List bySize = new ArrayList(matches);
		Collections.sort(bySize, new Comparator() {
			public int compare(Object a, Object b) {
				Match x = (Match) a, y = (Match) b;
				int size = (x.end - x.start) - (y.end - y.start);
				return size != 0 ? (mode == LONGEST ? -size : size) : x.start - y.start;
			}
		});
		List kept = new ArrayList();
		for (int i = 0; i < bySize.size(); i++) {
			Match m = (Match) bySize.get(i);
			boolean free = true;
			for (int j = 0; j < kept.size() && free; j++) {
				Match k = (Match) kept.get(j);
				free = m.end <= k.start || k.end <= m.start;
			}
			if (free) {
				kept.add(m);
			}
		}
		List result = new ArrayList();
		for (int i = 0; i < matches.size(); i++) {
			if (kept.contains(matches.get(i))) {
				result.add(matches.get(i));
			}
		}
		return result;
	}

	// Rule entries matched at consecutive words; a @Type slot takes the longest term match of that
	// type starting at the word.
	static List ruleMatches(Doc doc, Project project, List terms) {
		List facts = new ArrayList();
		for (int w = 0; w < doc.nbWords(); w++) {
			for (int e = 0; e < project.entries.size(); e++) {
				Entry entry = (Entry) project.entries.get(e);
				if (entry.rule == null) {
					continue;
				}
				Fact fact = new Fact();
				fact.entry = entry;
				fact.start = doc.wordStart(w);
				int pos = w;
				for (int t = 0; t < entry.rule.length && fact != null; t++) {
					String token = entry.rule[t];
					if (pos >= doc.nbWords()) {
						fact = null;
					} else if (token.startsWith("@")) {
						Match best = null;
						for (int m = 0; m < terms.size(); m++) {
							Match match = (Match) terms.get(m);
							if (match.entry.type.equals(token.substring(1)) && match.start == doc.wordStart(pos)
									&& (best == null || match.end > best.end)) {
								best = match;
							}
						}
						if (best == null) {
							fact = null;
						} else {
							fact.args.add(best);
							fact.end = best.end;
							while (pos < doc.nbWords() && doc.wordStart(pos) < best.end) {
								pos++;
							}
						}
					} else if (doc.text.substring(doc.wordStart(pos), doc.wordEnd(pos)).equalsIgnoreCase(token)) {
						fact.end = doc.wordEnd(pos);
						pos++;
					} else {
						fact = null;
					}
				}
				if (fact != null) {
					facts.add(fact);
				}
			}
		}
		return facts;
	}

	// Relevancy of an entry: its matches divided by all the matches
	static float relevancy(Entry entry, List matches) {
		int n = 0;
		for (int i = 0; i < matches.size(); i++) {
			if (((Match) matches.get(i)).entry == entry) {
				n++;
			}
		}
		return matches.size() == 0 ? 0 : (float) n / matches.size();
	}

	static String score(float relevancy) {
		return String.format(Locale.ROOT, "%.6f", new Object[] { Float.valueOf(relevancy) });
	}

	static String esc(String s) {
		return s.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
	}

	static String plain(String s) {
		return s.replace("\r\n", " ").replace('\n', ' ').replace('\r', ' ');
	}

	//-- Session ----------------------------------------------------------------

	static class Session implements Runnable {
		Socket socket;
		InputStream in;
		OutputStream out;
		boolean feedback = true;
		List errors = new ArrayList();
		byte[] document = new byte[0];
		Map settings = new HashMap();   // SET_ command -> argument
		Map current = new HashMap();    // kind -> Integer, 1-based
		List subtrees = new ArrayList(); // String[] { NAME, Y|N } of SET_CONCEPT_SUBTREE_ACTIVE, in order
		Map active = new HashMap();     // concept type -> Y|N of SET_CONCEPT_ACTIVE

		Session(Socket socket) {
			this.socket = socket;
		}

		public void run() {
			try {
				in = new BufferedInputStream(socket.getInputStream());
				out = new BufferedOutputStream(socket.getOutputStream());
				send("TORMEMEX categories/concepts server");
				send("Protocol version 3.16");
				send("OK");
				out.flush();
				String line;
				while ((line = readLine()) != null) {
					if (line.length() == 0) {
						continue;
					}
					int space = line.indexOf(' ');
					String command = space < 0 ? line : line.substring(0, space);
					String arg = space < 0 ? "" : line.substring(space + 1);
					if (command.equals("BYE")) {
						break;
					} else if (command.equals("GET_ERROR")) {
						for (int i = 0; i < errors.size(); i++) {
							send((String) errors.get(i));
						}
						send("END_MSG");
						errors.clear();
					} else if (command.equals("UPDATE_PROJECT")) {
						upload();
					} else {
						int before = errors.size();
						try {
							command(command, arg);
						} catch (RuntimeException e) {
							errors.add(command + ": " + e);
						}
						if (feedback) {
							send(errors.size() > before ? "ERROR" : "OK");
						}
					}
					out.flush();
				}
			} catch (IOException e) {
				// the client went away
			} finally {
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}

		String readLine() throws IOException {
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			int c;
			while ((c = in.read()) != '\n') {
				if (c < 0) {
					if (line.size() == 0) {
						return null;
					}
					break;
				}
				line.write(c);
			}
			String s = line.toString("UTF-8");
			return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
		}

		byte[] readBytes(int n) throws IOException {
			byte[] data = new byte[n];
			for (int got = 0; got < n;) {
				int r = in.read(data, got, n - got);
				if (r < 0) {
					throw new IOException("connection closed");
				}
				got += r;
			}
			return data;
		}

		void send(String line) throws IOException {
			out.write((line + "\n").getBytes("UTF-8"));
		}

		String setting(String name, String otherwise) {
			String value = (String) settings.get(name);
			return value == null ? otherwise : value.trim();
		}

		boolean flag(String name) {
			return setting(name, "N").equalsIgnoreCase("Y");
		}

		// The number of the project selected for this connection, 1 until set
		int currentIndex(String kind) {
			Integer k = (Integer) current.get(kind);
			return k == null ? 1 : k.intValue();
		}

		// The project selected for this connection
		Project current(String kind) {
			List list = projectsOf(kind);
			int index = currentIndex(kind);
			if (index < 1 || index > list.size()) {
				throw new IllegalStateException("no " + kind + " project " + index + " is loaded");
			}
			return (Project) list.get(index - 1);
		}

		Doc doc() throws IOException {
			return new Doc(document, setting("SET_DOCUMENT_FORMAT", "text"));
		}

		void command(String command, String arg) throws IOException {
			for (int k = 0; k < KINDS.length; k++) {
				String upper = KINDS[k].toUpperCase();
				if (command.equals("LIST_" + upper + "_PROJECTS")) {
					listProjects(KINDS[k]);
					return;
				}
				if (command.equals(KINDS[k].equals("mcat") ? "PROJECT" : "SET_" + upper + "_PROJECT")) {
					int index = Integer.parseInt(arg.trim());
					if (index < 1 || index > projectsOf(KINDS[k]).size()) {
						errors.add("bad " + KINDS[k] + " project number: " + arg);
					} else {
						current.put(KINDS[k], Integer.valueOf(index));
					}
					return;
				}
			}
			if (command.equals("FEEDBACK")) {
				feedback = arg.trim().equals("Y");
			} else if (command.equals("DOCUMENT$")) {
				document = readBytes(Integer.parseInt(arg.trim()));
			} else if (command.equals("RELOAD_PROJECTS")) {
				load(errors);
			} else if (command.equals("LOOKUP_TERM_CLASSIFIER")) {
				lookup(arg);
			} else if (command.equals("SET_CONCEPT_SUBTREE_ACTIVE") || command.equals("SET_CONCEPT_ACTIVE")) {
				String name = arg.trim().substring(0, arg.trim().lastIndexOf(' '));
				String value = arg.trim().substring(name.length() + 1);
				if (command.equals("SET_CONCEPT_ACTIVE")) {
					active.put(name, value);
				} else {
					subtrees.add(new String[] { name, value });
				}
			} else if (command.startsWith("SET_")) {
				settings.put(command, arg);
			} else if (command.equals("EXTRACT_CONCEPTS")) {
				extractConcepts();
			} else if (command.equals("LIST_CONCEPTS") || command.equals("LIST_CONCEPTS_WITH_METADATA")) {
				listEntries("concepts", "NB_CONCEPTS", false, command.endsWith("_METADATA"));
			} else if (command.equals("EXTRACT_LITI_FACTS")) {
				extractLiTiFacts();
			} else if (command.equals("LIST_LITI_CONCEPTS") || command.equals("LIST_LITI_PREDICATES")) {
				boolean rules = command.endsWith("_PREDICATES");
				listEntries("liti", rules ? "NB_PREDICATES" : "NB_CONCEPTS", rules, false);
			} else if (command.equals("CATEGORIZE")) {
				categorize();
			} else if (command.equals("LIST_CATEGORIES") || command.equals("LIST_CATEGORIES_WITH_METADATA")) {
				listEntries("mcat", "NB_CATEGORIES", false, command.endsWith("_METADATA"));
			} else if (command.equals("EXTRACT_PREDICATES")) {
				extractPredicates();
			} else {
				errors.add("unknown command: " + command);
			}
		}

		// 1 when the relevancy reaches the default cutoff set (0 when none is set), else 0
		int cutoffFlag(float relevancy, String cutoff) {
			return relevancy >= Float.parseFloat(setting(cutoff, "0")) ? 1 : 0;
		}

		// The entries of the current project of a kind, rule entries or term entries, as a list
		void listEntries(String kind, String count, boolean rules, boolean metadata) throws IOException {
			Project project = current(kind);
			List entries = new ArrayList();
			for (int e = 0; e < project.entries.size(); e++) {
				Entry entry = (Entry) project.entries.get(e);
				if ((entry.rule != null) == rules) {
					entries.add(entry);
				}
			}
			send(count + ": " + entries.size());
			for (int i = 0; i < entries.size(); i++) {
				Entry entry = (Entry) entries.get(i);
				StringBuffer line = new StringBuffer((i + 1) + ". ");
				if (metadata) {
					line.append(esc(entry.path)).append(' ');
					for (int m = 0; m < 8; m++) {
						line.append('[').append(esc(entry.meta[m])).append(']');
					}
				} else {
					line.append(plain(entry.path));
				}
				send(line.toString());
			}
		}

		//-- Concepts -----------------------------------------------------------

		// SET_CONCEPT_ACTIVE wins, then the last SET_CONCEPT_SUBTREE_ACTIVE naming a segment of the
		// path, then SET_CONCEPTS_ALL_ACTIVATED
		boolean isActive(Entry entry) {
			String value = (String) active.get(entry.type);
			for (int i = subtrees.size() - 1; value == null && i >= 0; i--) {
				String[] subtree = (String[]) subtrees.get(i);
				if (("/" + entry.path + "/").indexOf("/" + subtree[0] + "/") >= 0) {
					value = subtree[1];
				}
			}
			return (value == null ? setting("SET_CONCEPTS_ALL_ACTIVATED", "Y") : value).equalsIgnoreCase("Y");
		}

		void extractConcepts() throws IOException {
			Project project = current("concepts");
			Doc doc = doc();
			List all = termMatches(doc, project);
			List matches = new ArrayList();
			for (int i = 0; i < all.size(); i++) {
				if (isActive(((Match) all.get(i)).entry)) {
					matches.add(all.get(i));
				}
			}
			matches = overlaps(matches, Integer.parseInt(setting("SET_CONCEPTS_MATCH_TYPE", "0")));
			List sent = new ArrayList();
			for (int i = 0; i < matches.size(); i++) {
				Match match = (Match) matches.get(i);
				if (!flag("SET_USE_CONCEPTS_RELEVANCY_CUTOFF")
						|| cutoffFlag(relevancy(match.entry, matches), "SET_CONCEPT_DEFAULT_RELEVANCY_CUTOFF") == 1) {
					sent.add(match);
				}
			}
			send("NB_RESULTS: " + sent.size());
			if (sent.size() > 0) {
				send("ENCODING: " + NO_TERM);
			}
			for (int i = 0; i < sent.size(); i++) {
				Match match = (Match) sent.get(i);
				float relevancy = relevancy(match.entry, matches);
				send("RESULT: " + (i + 1));
				send("\tTYPE: " + plain(match.entry.path));
				send("\tINFO: " + plain(match.term.label != null ? match.term.label : match.term.text));
				send("\tSTART_POS: " + doc.byteAt[match.start]);
				send("\tEND_POS: " + (doc.byteAt[match.end] - 1));
				send("\tRELEVANCY: " + score(relevancy) + " ["
						+ cutoffFlag(relevancy, "SET_CONCEPT_DEFAULT_RELEVANCY_CUTOFF") + "]");
				send("\tORIGINAL_TERM: " + (flag("SET_GET_CONCEPTS_ORIGINAL_TERMS") ? esc(match.term.text) : NO_TERM));
				for (int m = 0; m < 8; m++) {
					send(esc(match.entry.meta[m]));
				}
				send("END");
			}
		}

		//-- LiTi ---------------------------------------------------------------

		void extractLiTiFacts() throws IOException {
			Project project = current("liti");
			Doc doc = doc();
			List terms = termMatches(doc, project);
			List facts = ruleMatches(doc, project, terms);
			if (flag("SET_LITI_REMOVE_DUPLICATE_PREDICATES")) {
				List seen = new ArrayList();
				for (int i = 0; i < facts.size(); i++) {
					Fact fact = (Fact) facts.get(i);
					String key = fact.entry.type + "\n" + doc.text.substring(fact.start, fact.end).toLowerCase();
					if (seen.contains(key)) {
						facts.remove(i--);
					} else {
						seen.add(key);
					}
				}
			}
			send("NB_RESULTS: " + facts.size());
			for (int i = 0; i < facts.size(); i++) {
				Fact fact = (Fact) facts.get(i);
				send("RESULT: " + (i + 1));
				send("\tCHAR_POS: " + doc.bytes(fact.start, fact.end));
				send("\tWORD_POS: " + doc.words(fact.start, fact.end));
				send("\tFACT: " + plain(fact.entry.type));
				send("\tMATCH: " + esc(doc.text.substring(fact.start, fact.end)));
				send("\tCONTEXT: " + esc(context(doc, fact.start, fact.end)));
				send("\tFULLPATH: " + esc(fact.entry.path));
				send("\tINFO: " + plain(String.join(" ", fact.entry.rule)));
				send("NB_ARGS: " + fact.args.size());
				for (int a = 0; a < fact.args.size(); a++) {
					Match arg = (Match) fact.args.get(a);
					send("\tARG_TYPE: " + plain(arg.entry.type));
					send("\tARG_STRING: " + esc(doc.text.substring(arg.start, arg.end)));
				}
			}
			List concepts = overlaps(terms, setting("SET_LITI_LONGEST_MATCH_TYPE", "1").equals("0") ? SHORTEST : LONGEST);
			send("NB_RESULTS: " + concepts.size());
			if (concepts.size() > 0) {
				send("ENCODING: " + NO_TERM);
			}
			for (int i = 0; i < concepts.size(); i++) {
				Match match = (Match) concepts.get(i);
				send("CONCEPT " + (i + 1));
				send("\tCHAR_POS: " + doc.bytes(match.start, match.end));
				send("\tWORD_POS: " + doc.words(match.start, match.end));
				send("\tTYPE: " + plain(match.entry.type));
				send("\tMATCH: " + esc(doc.text.substring(match.start, match.end)));
				if (flag("SET_LITI_OUTPUT_CANONICAL_LABEL") && match.term.label != null) {
					send("\tCANONICAL: " + esc(match.term.label));
					send("\tCHAR_POS: " + doc.bytes(match.start, match.end));
					send("\tWORD_POS: " + doc.words(match.start, match.end));
				}
				send("\tINFO: " + esc(match.term.text));
				send("\tFULLPATH: " + plain(match.entry.path));
				send("\tORIGINAL_TERM: " + (flag("SET_GET_LITI_ORIGINAL_TERMS") ? esc(match.term.text) : NO_TERM));
			}
		}

		// The match with n words on each side, else n characters on each side, else alone
		String context(Doc doc, int start, int end) {
			if (!setting("SET_LITI_WITH_CONCORDANCE", "Y").equalsIgnoreCase("Y")) {
				return "";
			}
			int words = Integer.parseInt(setting("SET_LITI_WORD_CONCORDANCE", "0"));
			int chars = Integer.parseInt(setting("SET_LITI_CHAR_CONCORDANCE", "0"));
			if (words > 0) {
				start = Math.min(start, doc.wordStart(Math.max(0, doc.firstWord(start) - words)));
				end = Math.max(end, doc.wordEnd(Math.min(doc.nbWords() - 1, doc.lastWord(end) + words)));
			} else if (chars > 0) {
				start = Math.max(0, start - chars);
				end = Math.min(doc.text.length(), end + chars);
			}
			return doc.text.substring(start, end);
		}

		//-- MCat ---------------------------------------------------------------

		void categorize() throws IOException {
			Project project = current("mcat");
			Doc doc = doc();
			List matches = overlaps(termMatches(doc, project), flag("SET_MCAT_LONGEST_MATCH") ? LONGEST : ALL);
			List lines = new ArrayList();
			int n = 0;
			for (int e = 0; e < project.entries.size(); e++) {
				Entry entry = (Entry) project.entries.get(e);
				StringBuffer positions = new StringBuffer(), terms = new StringBuffer();
				for (int i = 0; i < matches.size(); i++) {
					Match match = (Match) matches.get(i);
					if (match.entry == entry) {
						positions.append(positions.length() > 0 ? "," : "").append(doc.bytes(match.start, match.end));
						terms.append(terms.length() > 0 ? "\t" : "").append(esc(match.term.text));
					}
				}
				float relevancy = relevancy(entry, matches);
				int cutoff = cutoffFlag(relevancy, "SET_MCAT_DEFAULT_RELEVANCY_CUTOFF");
				if (positions.length() == 0 || flag("SET_USE_MCAT_RELEVANCY_CUTOFF") && cutoff == 0) {
					continue;
				}
				n++;
				lines.add(plain(entry.path));
				lines.add(score(relevancy) + "," + cutoff);
				for (int m = 0; m < 8; m++) {
					lines.add(esc(entry.meta[m]));
				}
				lines.add(flag("SET_GET_MATCH_POSITIONS") ? positions.toString() : "");
				lines.add(flag("SET_GET_MCAT_ORIGINAL_TERMS") ? terms.toString() : "");
			}
			send("NB_CATEGORIES: " + n);
			if (n > 0) {
				send(NO_TERM);
			}
			for (int i = 0; i < lines.size(); i++) {
				send((String) lines.get(i));
			}
		}

		//-- Predicates ---------------------------------------------------------

		void extractPredicates() throws IOException {
			Project project = current("predicates");
			Doc doc = doc();
			List facts = ruleMatches(doc, project, termMatches(doc, project));
			send("NB_FACTS: " + facts.size());
			for (int i = 0; i < facts.size(); i++) {
				Fact fact = (Fact) facts.get(i);
				send("FACT: " + (i + 1));
				send("POSITION: " + doc.words(fact.start, fact.end) + "-" + doc.bytes(fact.start, fact.end));
				send("PREDICATE: " + plain(fact.entry.path));
				send("MATCH: " + plain(doc.text.substring(fact.start, fact.end)));
				send("ARGS: " + fact.args.size());
				for (int a = 0; a < fact.args.size(); a++) {
					Match arg = (Match) fact.args.get(a);
					send("ARG: " + (a + 1));
					send("TYPE: " + plain(arg.entry.type));
					send("PHRASE: " + plain(doc.text.substring(arg.start, arg.end)));
				}
				send("END_ARGS");
				send("END_FACT");
			}
		}

		//-- Shared commands ----------------------------------------------------

		void listProjects(String kind) throws IOException {
			String upper = kind.toUpperCase();
			List list = projectsOf(kind);
			send("NB_" + upper + "_PROJECTS: " + list.size());
			for (int i = 0; i < list.size(); i++) {
				send((i + 1) + ". " + ((Project) list.get(i)).name);
			}
			if (list.size() > 0) {
				send("CURRENT_" + upper + "_PROJECT: " + currentIndex(kind));
			}
		}

		void lookup(String term) throws IOException {
			StringBuffer found = new StringBuffer();
			for (int k = 0; k < KINDS.length; k++) {
				List list = projectsOf(KINDS[k]);
				for (int p = 0; p < list.size(); p++) {
					Project project = (Project) list.get(p);
					for (int e = 0; e < project.entries.size(); e++) {
						Entry entry = (Entry) project.entries.get(e);
						for (int t = 0; t < entry.terms.size(); t++) {
							if (((Term) entry.terms.get(t)).text.equalsIgnoreCase(term.trim())) {
								found.append(found.length() > 0 ? "; " : "").append(project.name + ":" + entry.path);
								break;
							}
						}
					}
				}
			}
			send(plain(found.toString()));
		}

		// UPDATE_PROJECT, NAME, a line; a line, the type; the byte count; the bytes
		void upload() throws IOException {
			String name = readLine();
			readLine();
			if (name == null || name.trim().length() == 0) {
				uploadFailed("UPDATE_PROJECT: empty project name");
				return;
			}
			send("OK");
			out.flush();
			readLine();
			String type = readLine();
			int kind = Arrays.asList(UPLOAD_TYPES).indexOf(type == null ? "" : type.trim());
			if (kind < 0) {
				uploadFailed("UPDATE_PROJECT: unknown project type " + type);
				return;
			}
			send("OK");
			out.flush();
			int count;
			try {
				count = Integer.parseInt(readLine().trim());
			} catch (RuntimeException e) {
				uploadFailed("UPDATE_PROJECT: bad byte count");
				return;
			}
			send("READY");
			out.flush();
			byte[] data = readBytes(count);
			name = name.trim();
			try {
				parse(name, KINDS[kind], data);
			} catch (IOException e) {
				uploadFailed(e.getMessage());
				return;
			}
			FileOutputStream file = new FileOutputStream(new File(folder, name + "." + KINDS[kind]));
			file.write(data);
			file.close();
			load(errors);
			send("OK");
		}

		void uploadFailed(String error) throws IOException {
			errors.add(error);
			send("ERROR");
		}
	}
}
