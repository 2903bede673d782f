package torrito;

import java.io.OutputStream;

/**
 * Contract between the application and one importer. BlogCzParser requires Init before Run and
 * allows only one completed Run per instance.
 */
public interface Torrito {
	/**
	 * In case the parser has some UI, this will hook into the main application.
	 * In case the parser has no UI, this method does nothing.
	 */
	public void Gui();

	/**
	 * Initializes the importer's arguments.
	 * 
	 * @param source      tool-specific source name; this is flexible. It is up to
	 *                    the importer to interpret somehow as "source."
	 * @param destination full path to the destination .wxr file. This is NOT
	 *                    flexible; the parser MUST use this path as destination.
	 * @param log         output stream for any log to get printed. When logging, the
	 *                    importer must ensure the FLUSH operation is always called
	 *                    in order to get the text's actual output.
	 */
	public void Init(String source, String destination, OutputStream log);

	/**
	 * Run the actual filter.
	 * 
	 * @throws TorritoException any error of the parser.
	 */
	public void Run() throws TorritoException;

	/**
	 * @return true if Torrito has finished, false means the import process is not
	 *         over.
	 */
	public boolean isFinished();

	/**
	 * @return name of the parser.
	 */
	public String getName();

	/**
	 * @return text description of the parser, including instructions.
	 */
	public String getDescription();

	/**
	 * @return true if this importer has GUI interface.
	 */
	public boolean hasGui();
}
