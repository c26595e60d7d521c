/*
 * Connects four handles to the same servers from the first argument, prints the project names each
 * kind reports, then sends one file to each handle and prints what comes back. The concept, LITI
 * and predicate handles take the whole server string through setConfig, while the categorization
 * handle gets each host and port through addServer. Each extraction wraps the file in an input or
 * query, calls its handle, and walks the result by index up to its count, labelling the section
 * with the result's current project.
 */
import java.io.File;

import com.tormemex.catcon.TgConceptHandle;
import com.tormemex.catcon.TgConceptInput;
import com.tormemex.catcon.TgConceptResult;
import com.tormemex.catcon.TgLiTiHandle;
import com.tormemex.catcon.TgLiTiInput;
import com.tormemex.catcon.TgLiTiResult;
import com.tormemex.catcon.TgMCatHandle;
import com.tormemex.catcon.TgMCatQuery;
import com.tormemex.catcon.TgMCatQueryResult;
import com.tormemex.catcon.TgPredicateHandle;
import com.tormemex.catcon.TgPredicateInput;
import com.tormemex.catcon.TgPredicateResult;

/**
 * Lists the projects of each kind, then prints what the four handles find in a file, each with
 * the server's current project of its kind.
 *
 * Run after "mvn -B test": java -cp target/classes example/CatConExample.java HOST:PORT FILE
 */
public class CatConExample
{
	public static void main(String[] args) throws Exception
	{
		// args[0] holds one or more host:port entries separated by semicolons and args[1] the
		// document path; with fewer than two arguments this throws ArrayIndexOutOfBoundsException
		// before any connection is made.
		String servers = args[0];
		File file = new File(args[1]);

		TgConceptHandle concepts = new TgConceptHandle();
		// The same server string configures each of the three handles that accept it whole, with
		// the same two further arguments.
		concepts.setConfig(servers, false, 20000);
		TgLiTiHandle liti = new TgLiTiHandle();
		liti.setConfig(servers, false, 20000);
		TgPredicateHandle predicates = new TgPredicateHandle();
		predicates.setConfig(servers, false, 20000);
		TgMCatHandle mcat = new TgMCatHandle();
		// The categorization handle is fed entry by entry: for "host:9000" the text before the
		// colon is the host and 9000 is parsed as the port. An entry without a colon makes indexOf
		// return -1 and substring throw, and a non-numeric port throws NumberFormatException; a
		// trailing semicolon is harmless because split drops trailing empty strings.
		String[] list = servers.split(";");
		for (int i = 0; i < list.length; i++) {
			int colon = list[i].indexOf(':');
			mcat.addServer(list[i].substring(0, colon), Integer.parseInt(list[i].substring(colon + 1)));
		}

		printProjects("Concepts", concepts.getAllProjectsList());
		printProjects("LITI", liti.getAllProjectsList());
		printProjects("Categorization", mcat.getAllProjectsList());
		printProjects("Predicates", predicates.getAllProjectsList());

		TgConceptInput conceptInput = new TgConceptInput();
		conceptInput.setFile(file);
		// No project list is set on the input, so the result carries whichever project the server
		// makes current.
		TgConceptResult found = concepts.extractConcepts(conceptInput);
		System.out.println("Concepts (" + found.getCurrentProject() + "):");
		for (int i = 0; i < found.getNbResults(); i++) {
			System.out.println("  " + found.getType(i) + ": " + found.getString(i));
		}

		TgMCatQuery query = new TgMCatQuery();
		query.setDocumentFile(file);
		TgMCatQueryResult categories = mcat.query(query);
		System.out.println("Categories (" + categories.getCurrentProject() + "):");
		for (int i = 0; i < categories.getNbCategories(); i++) {
			System.out.println("  " + categories.getCategoryName(i) + " " + categories.getCategoryRelevance(i));
		}

		TgLiTiInput litiInput = new TgLiTiInput();
		litiInput.setFile(file);
		// One LITI call returns two lists, facts and concepts, each with its own count but under
		// the same current project.
		TgLiTiResult facts = liti.ExtractLITIFacts(litiInput);
		System.out.println("LITI facts (" + facts.getCurrentProject() + "):");
		for (int i = 0; i < facts.getNbFactsResults(); i++) {
			System.out.println("  " + facts.getTypeMatchedFact(i) + ": " + facts.getStringMatchedFact(i));
		}
		System.out.println("LITI concepts (" + facts.getCurrentProject() + "):");
		for (int i = 0; i < facts.getNbConceptsResults(); i++) {
			System.out.println("  " + facts.getConceptType(i) + ": " + facts.getConceptMatchString(i));
		}

		TgPredicateInput predicateInput = new TgPredicateInput();
		predicateInput.setFile(file);
		TgPredicateResult predicateFacts = predicates.extractPredicates(predicateInput);
		System.out.println("Predicate facts (" + predicateFacts.getCurrentProject() + "):");
		for (int i = 0; i < predicateFacts.getNbResults(); i++) {
			System.out.print("  " + predicateFacts.getFactName(i) + ": " + predicateFacts.getString(i));
			// Each fact's arguments go on the same line as [type string] pairs before println ends
			// it.
			for (int a = 0; a < predicateFacts.numberOfArgs(i); a++) {
				System.out.print(" [" + predicateFacts.getArgType(i, a) + " " + predicateFacts.getArgString(i, a) + "]");
			}
			System.out.println();
		}
	}

	/**
	 * An empty array prints just the label followed by a line break.
	 */
	static void printProjects(String kind, String[] projects)
	{
		System.out.print(kind + " projects:");
		for (int i = 0; i < projects.length; i++) {
			System.out.print(" " + projects[i]);
		}
		System.out.println();
	}
}
