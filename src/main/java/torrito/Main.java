/*
 * Chooses the importer whose name matches the first argument, hands it the source and destination,
 * and turns its result into an exit status. A wrong argument count prints usage with every
 * importer's name and description.
 */
package torrito;

import java.io.PrintStream;

/**
 * The main application: lists the importers, or runs one of them.
 */
public class Main {

	static Torrito[] importers() {
		return new Torrito[] { new BlogCzParser(), new SblogCzFileParser() };
	}

	public static void main(String[] args) {
		System.exit(Run(args, System.out));
	}

	/**
	 * @return the program's exit status.
	 */
	static int Run(String[] args, PrintStream out) {
		// Any count other than three, including none, prints usage and returns 0.
		if (args.length != 3) {
			printUsage(out);
			return 0;
		}
		for (Torrito importer : importers()) {
			if (!importer.getName().equals(args[0])) continue;
			if (importer.hasGui()) importer.Gui();
			importer.Init(args[1], args[2], out);
			try {
				importer.Run();
			} catch (TorritoException e) {
				out.println("Error: " + e.getMessage());
				return 1;
			}
			return 0;
		}
		out.println("Unknown importer: " + args[0]);
		printUsage(out);
		return 1;
	}

	private static void printUsage(PrintStream out) {
		out.println("Usage: java -jar torrito.jar NAME SOURCE DESTINATION\n\nImporters:");
		for (Torrito importer : importers()) {
			out.println("\n" + importer.getName() + "\n" + importer.getDescription());
		}
	}
}
