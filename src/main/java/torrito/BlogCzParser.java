/*
 * Imports a blog hosted on blog.cz into a WXR export by scraping its HTML pages. Init must come
 * first: it builds the base URL and log stream and creates the WxrExport that every later step
 * fills in. Run then drives three phases in a fixed order: front-page metadata, archive and post
 * pages, and finally writing the file. Each page is fetched by readWebPage, which uses Tidy to
 * turn the HTML into a DOM and is then queried with XPath. A post whose parsing throws is logged
 * and skipped, and the run goes on.
 */
package torrito;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.tidy.Tidy;

public class BlogCzParser implements Torrito {
	/**
	 * Base URL built by Init from the blog name; every relative page path passed to readWebPage is
	 * appended to it.
	 */
	String source;
	String blogName;
	String destination;
	PrintStream logstream;
	/**
	 * Together with running and finished, guards Run so it needs Init first and cannot run twice.
	 */
	boolean initialized = false;
	boolean running = false;
	boolean finished = false;
	WxrExport ex;
	int attachmentCount = 0;
	int commentCount = 0;
	/**
	 * Relative URLs of posts whose parsing threw; they are listed in the log once all posts have
	 * been processed.
	 */
	List<String> skippedPosts;
	/**
	 * One XPath instance shared by every parser instance and used by all three eval helpers.
	 */
	static final XPath xp = XPathFactory.newInstance().newXPath();

	@Override
	public void Gui() {
		// do nothing
	}

	@Override
	public void Init(String source, String destination, OutputStream logstream) {
		this.source = "http://" + source + ".blog.cz";
		this.blogName = source;
		this.destination = destination;
		// Autoflush is on, so every log line, which always ends in a newline, is flushed at once,
		// as the Torrito contract asks.
		this.logstream = new PrintStream(logstream, true);
		this.ex = new WxrExport();
		this.attachmentCount = 0;
		this.commentCount = 0;
		// initialize skippedPosts
		this.skippedPosts = new ArrayList<String>();

		initialized = true;

		log("BlogCzParser initialized:\n\tsrc: \"" + source + "\"\n\tdst: \"" + destination + "\"");
	}

	@Override
	public boolean isFinished() {
		return finished;
	}

	@Override
	public String getName() {
		return "BlogCzParser";
	}

	@Override
	public boolean hasGui() {
		return false;
	}

	@Override
	public void Run() throws TorritoException {
		// state checks
		if (!initialized) throw new TorritoException("Need to initialize before running.");
		if (running) throw new TorritoException("Parser instance already running.");
		if (finished) throw new TorritoException("Parser has already finished execution.");
		// set running flag
		running = true;

		log("Starting BlogCzParser.\n");

		try {
			// writeToWxr exports whatever the two earlier phases stored in ex. If any phase fails,
			// running is cleared and the error is rethrown wrapped in a TorritoException.
			retrieveBlogMetadata();
		} catch (Exception e) {
			String emsg = "Error while retrieving blog metadata. Cannot continue.";
			log(emsg);
			this.logException(e);
			running = false;
			throw new TorritoException(emsg, e);
		}

		try {
			parseContent();
		} catch (Exception e) {
			String emsg = "Error while parsing blog content. Cannot continue.";
			log(emsg);
			this.logException(e);
			running = false;
			throw new TorritoException(emsg, e);
		}

		try {
			writeToWxr();
		} catch (Exception e) {
			String emsg = "Error while writing the WXR file. Cannot continue.";
			log(emsg);
			this.logException(e);
			running = false;
			throw new TorritoException(emsg, e);
		}

		log("BlogCzParser has finished");

		// unset running flag and set finished flag
		running = false;
		// Only a fully successful run sets finished, which isFinished reports and which makes a
		// later Run call throw.
		finished = true;
	}

	private void log(String message) {
		// Appending the trailing newline is what triggers the autoflush set up in Init.
		logstream.append(message + "\n");
	}

	private void logException(Exception ex) {
		StringWriter stackTraceWriter = new StringWriter();
		ex.printStackTrace(new PrintWriter(stackTraceWriter));
		// The stack trace goes to the log stream rather than to standard error, so whoever reads
		// the log also sees it.
		log("BEGIN STACK TRACE:\n" + stackTraceWriter.toString()
				+ "\n\nSTACK TRACE END\n(this information is usable for debugging)");
	}

	/**
	 * relativeUrl is appended to source as is: "" fetches the front page and "/archiv" fetches the
	 * archive.
	 */
	private Document readWebPage(String relativeUrl) throws IOException {
		log("Reading web page: " + relativeUrl);
		Random r = new Random();
		try {
			// A random pause of 0 to 499 ms before each fetch spaces out the many requests the
			// parser makes to the site.
			Thread.sleep(r.nextInt(500));
		} catch (InterruptedException e) {
		} // sleep for a random amount of time below 500 milliseconds.

		URL url = new URL(source + relativeUrl);
		Tidy tidy = new Tidy();
		tidy.setQuiet(true);
		tidy.setShowWarnings(false);

		IOException lastException = null;

		// try to read document, repeat if there are errors.
		for (int i = 0; i < 5; i++) {
			// Up to five attempts are made. try-with-resources closes the stream after each one,
			// and Tidy's parseDOM turns HTML that may be malformed into a DOM Document.
			try (InputStreamReader in = new InputStreamReader(url.openStream(), "UTF-8")) {
				return tidy.parseDOM(in, null);
			} catch (IOException e) {
				lastException = e;
				log("Error while reading web page " + relativeUrl);

				// The 5-second wait happens only between attempts, not after the fifth failure,
				// which goes straight to rethrowing the last error.
				if (i < 4) {
					try {
						Thread.sleep(5000L);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					log("Repeating attempt...");
				}
			}
		}

		// if we got here, that means all attempts failed. throw exception.
		throw lastException;
	}

	private NodeList evalXpathNodeList(String expr, Object doc) throws XPathExpressionException {
		// The expression may be relative; comment parsing passes a single comment div as the
		// context node.
		return (NodeList) xp.evaluate(expr, doc, XPathConstants.NODESET);
	}

	private Node evalXpathNode(String expr, Object doc) throws XPathExpressionException {
		return (Node) xp.evaluate(expr, doc, XPathConstants.NODE);
	}

	private String evalXpathString(String expr, Object doc) throws XPathExpressionException {
		return (String) xp.evaluate(expr, doc, XPathConstants.STRING);
	}

	private void retrieveBlogMetadata() throws IOException, XPathExpressionException {
		log("Parsing blog metadata...");

		// parse root document
		Document doc = readWebPage("");

		// parse attributes from nodes
		ex.bd.description = evalXpathString("/html/head/meta[@name=\"description\"]/@content", doc);
		// The meta description serves as both the description and the title.
		ex.bd.blogTitle = ex.bd.description;
		log("\ttitle = " + ex.bd.description);
		ex.bd.blogUrl = source;
		log("\turl = " + source);
		ex.bd.hostingUrl = "http://blog.cz";
		log("\thostingUrl = " + ex.bd.hostingUrl);

		// insert parsed data to the data structure
		WxrExport.BlogData.AuthorData author = new WxrExport.BlogData.AuthorData();
		author.login = blogName;
		// The author is keyed by the blog name, and parsePost sets each post's author to the same
		// name.
		ex.bd.authors.put(blogName, author);

		log("Blog metadata parsing finished");
	}

	private void parseContent() throws TorritoException {
		final String[] postUrls;
		log("Parsing blog content...");

		try {
			// XPath errors and I/O errors are reported with different messages, but both abort the
			// content phase.
			postUrls = parseArchives();
		} catch (XPathExpressionException e) {
			e.printStackTrace();
			throw new TorritoException("Internal error. Please contact the developer.", e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new TorritoException("Error while reading blog archives. Cannot continue.", e);
		}

		log("Parsing blog posts...");
		// parsePost catches its own failures, so one bad post never stops the loop.
		for (String postUrl : postUrls) {
			parsePost(postUrl);
		}

		log("Creating category list...");
		createCategoryList();

		// The post count includes skipped posts, because it is the number of links found, not the
		// number stored.
		log("Finished parsing blog content (" + postUrls.length + " posts, " + commentCount + " comments, "
				+ attachmentCount + " attachments).");

		if (skippedPosts.size() > 0) {
			String msg = "Skipped posts:";
			for (String s : skippedPosts) {
				msg += "\n\t" + s;
			}
			log(msg);
		}

	}

	private String[] parseArchives() throws XPathExpressionException, IOException {
		// method returns array of paths to posts

		// first, retrieve links of the month archive pages
		log("Reading blog archives and searching for post links...");
		String[] monthArchivePageLinks = retrieveMonthArchivePageLinks();

		// go through them and parse pages
		log("Searching through month archive pages...");
		List<String> postLinks = new ArrayList<String>();
		for (String monthArchivePageLink : monthArchivePageLinks) {
			// true marks each month's first page, so only that page's paginator links are
			// followed.
			parseMonthArchivePage(monthArchivePageLink, postLinks, true);
		}

		// done. convert postLinks list to array and return that
		log("Retrieved " + postLinks.size() + " post links.");
		return postLinks.toArray(new String[0]);
	}

	private String[] retrieveMonthArchivePageLinks() throws IOException {

		log("Searching for month archive page links.");
		Document doc = readWebPage("/archiv");

		NodeList nl;
		try {
			// Each match is an href attribute node, so getNodeValue below yields the link text.
			nl = evalXpathNodeList("//div[@id=\"archive\"]//a/@href", doc);
		} catch (XPathExpressionException e) {
			e.printStackTrace();
			// fall back to the document's child nodes
			nl = doc.getChildNodes();
		}

		List<String> links = new ArrayList<String>();
		for (int i = 0; i < nl.getLength(); i++) {
			links.add(nl.item(i).getNodeValue());
		}

		log("Successfully retrieved " + nl.getLength() + " month archive page links.");
		return links.toArray(new String[0]);
	}

	private void parseMonthArchivePage(String monthArchivePageLink, List<String> postLinks, boolean isFirstPage)
			throws IOException {

		try {
			Document doc = readWebPage(monthArchivePageLink);
			NodeList nl = evalXpathNodeList("//h3/a/@href", doc);
			// A second page layout is tried when no h3 links are found.
			if (nl.getLength() == 0) nl = evalXpathNodeList("//h2/ul/li/a/@href", doc);

			// fill in postLinks
			for (int i = 0; i < nl.getLength(); i++) {
				String val = nl.item(i).getNodeValue();
				postLinks.add(val);
				log("Found post link: " + val);
			}

			// if isFirstPage is set, check for further archive pages linked from it
			if (isFirstPage) {
				// The set drops paginator links that appear more than once, so no page is read
				// twice.
				Set<String> next = new HashSet<String>();
				NodeList np = evalXpathNodeList("//div[@class=\"paginator2\"]/a/@href", doc);
				// add everything from np into next
				for (int p = 0; p < np.getLength(); p++) {
					next.add(np.item(p).getNodeValue());
				}
				if (!next.isEmpty()) {

					log("Found next " + next.size() + " archive pages for this month. Reading further...");
					// Follow-up pages are passed false, so the recursion stops after one level.
					for (String nextUrl : next) parseMonthArchivePage(nextUrl, postLinks, false);
				}
			}

		} catch (XPathExpressionException e) {
			// Post links added before the XPath error are kept; only the rest of this page is
			// lost.
			e.printStackTrace();
		}
	}

	private void parsePost(String postUrl) {
		log("Processing post " + postUrl);
		try {
			Document doc = readWebPage(postUrl);

			// create postData object
			WxrExport.BlogData.ItemData post = new WxrExport.BlogData.ItemData();

			// fill in the attributes
			post.author = blogName;
			post.guid = postUrl;
			post.link = source + postUrl;
			// Drops the first character of the path, so "/a/b" gives "a/b".
			post.slug = postUrl.substring(1);

			Node n;
			// retrieve post title, date and categories
			n = evalXpathNode("//div[@class=\"article\"]/h2", doc);
			// The title is the text of the h2's first child; a missing node throws, and the post
			// is then skipped.
			post.title = n.getFirstChild().getNodeValue();
			log("\ttitle = " + post.title);

			// get next node which is date/category, parse it apart
			n = n.getNextSibling();
			// The text after the h2 holds the date before a "|", so "12. března 2015 v 14:30 |
			// ..." keeps only "12. března 2015 v 14:30".
			post.date = parseDate(n.getNodeValue().split("\\|")[0].trim());
			log("\tdate = " + post.date);

			// process the category, if it exists
			n = n.getNextSibling();
			// A category exists only when the next sibling is an a element; otherwise the post
			// gets none.
			if (n.getNodeName().equals("a")) {
				String category = n.getFirstChild().getNodeValue();
				post.categories.add(category);
				log("\t category = '" + category + "'");
			}

			// retrieve post content by converting the node to string
			post.content = nodeToString(evalXpathNode("//div[@class=\"articleText\"]", doc));
			// remove extra characters
			post.content = post.content.substring(25, post.content.length() - 6);

			// retrieve comments
			log("Processing comments...");
			NodeList commentNodes = evalXpathNodeList("//div[@id='komentare']/div", doc);
			// This local count shadows the field. The total is increased before the comments are
			// parsed, so comments of a post that later fails are still counted.
			int commentCount = commentNodes.getLength();
			this.commentCount += commentCount;

			for (int i = 0; i < commentCount; i++) {
				Node cn = commentNodes.item(i);
				WxrExport.BlogData.ItemData.CommentData comment = new WxrExport.BlogData.ItemData.CommentData();

				log("Processing comment:");

				Node ci = evalXpathNode("div[@class=\"commentHeader\"]/strong", cn);
				comment.author = ci.getFirstChild().getNodeValue();
				log("\tauthor = " + comment.author);
				ci = ci.getNextSibling();
				// Header parts are separated by " | " text nodes. Each pass skips one separator,
				// reads an E-mail or Web link if there is one, and moves to the next separator. A
				// missing sibling throws, and the post is skipped.
				while (ci.getNodeValue().equals(" | ")) {
					ci = ci.getNextSibling(); // skip the separator

					if (ci.hasChildNodes()) {
						if (ci.getFirstChild().getNodeValue().equals("E-mail")) {
							comment.email = parseEmail(ci.getAttributes().getNamedItem("href").getNodeValue());
							log("\temail = " + comment.email);
						} else if (ci.getFirstChild().getNodeValue().equals("Web")) {
							comment.url = ci.getAttributes().getNamedItem("href").getNodeValue();
							log("\turl = " + comment.url);
						}
					}

					ci = ci.getNextSibling(); // move to the next separator
				}
				// parse the date
				comment.date = parseDate(ci.getNodeValue().split("\\|")[1].trim());
				log("\tdate = " + comment.date.toString());

				// get comment content
				comment.content = nodeToString(evalXpathNode("div[@class='commentText']/p", cn));

				post.comments.add(comment);
			}

			// done. push to result set
			ex.bd.items.put(postUrl, post);

			// parse post attachments
			log("Processing attachments...");
			// The post is already stored in ex at this point, so a failure while reading
			// attachments keeps the post but still lists it as skipped.
			NodeList imgNodes = evalXpathNodeList("//div[@class=\"articleText\"]//img/@src", doc);
			for (int i = 0; i < imgNodes.getLength(); i++) {
				String imgSrc = imgNodes.item(i).getNodeValue();
				WxrExport.BlogData.ItemData att = new WxrExport.BlogData.ItemData();

				att.title = "imported from blog.cz (" + att.id + ")";
				att.link = imgSrc;
				att.author = post.author;
				att.guid = imgSrc;
				att.parent = post.id;
				att.status = WxrExport.BlogData.ItemData.PostStatus.INHERIT;
				att.type = WxrExport.BlogData.ItemData.PostType.ATTACHMENT;
				att.attachmentUrl = imgSrc;

				// done
				ex.bd.items.put(imgSrc, att);
				// Counts each image found, including an image that appears in more than one post,
				// whose entry is keyed by the same source.
				attachmentCount++;

				log("Attached image " + imgSrc);
			}
			log("Post " + postUrl + " processed.");
		} catch (Exception ex) {
			log("Error while processing post " + postUrl + ".");
			logException(ex);
			// The post URL is recorded and parsing continues with the next post.
			skippedPosts.add(postUrl);
		}
	}

	private String parseEmail(String nodeValue) {
		return nodeValue.replace(" (V) ", "@").replace("%20(V)%20", "@").replace("mailto:", "");
	}

	/**
	 * Turns a header date into a Date in three steps: month words become numbers, relative day
	 * words become dates, then the result is parsed. For example, "12. března 2015 v 14:30"
	 * becomes "12.3.2015 v 14:30".
	 */
	private Date parseDate(String dateInput) {
		// convert czech month names to numeric format
		String dateString = dateInput.replace(" ledna ", "1.").replace(" února ", "2.").replace(" března ", "3.")
				.replace(" dubna ", "4.").replace(" května ", "5.").replace(" června ", "6.").replace(" července ", "7.")
				.replace(" srpna ", "8.").replace(" září ", "9.").replace(" října ", "10.").replace(" listopadu ", "11.")
				.replace(" prosince ", "12.");

		// set up a date formatter for words Dnes and Včera (Today and Yesterday)
		DateFormat dr = new SimpleDateFormat("d.M.y");
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		// "Dnes" and "Včera" are replaced with today's and yesterday's dates in d.M.y form, so the
		// time part after them still matches the final pattern.
		dateString = dateString.replace("Dnes", dr.format(new Date())).replace("Včera", dr.format(yesterday.getTime()));

		// dates of the days of the past week (today is Dnes, so today's weekday is a week ago)
		int dow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		Calendar[] prev_dow = new Calendar[7]; // 0 = Sunday, 1 = Monday, etc.
		for (int i = 0, k = 1; i < 7; i++, k++) {
			prev_dow[i] = Calendar.getInstance();
			// DAY_OF_WEEK runs from 1 (Sunday) to 7, and k = i + 1. If today is Wednesday (dow 4),
			// Monday (k 2) gets -4 + 2 = -2 days, and Wednesday (k 4) gets -4 + 4 - 7 = -7 days, a
			// week ago, since today would have been "Dnes".
			prev_dow[i].add(Calendar.DAY_OF_WEEK, -dow + k - (k >= dow ? 7 : 0));
		}
		dateString = dateString.replace("Pondělí", dr.format(prev_dow[1].getTime()));
		dateString = dateString.replace("Úterý", dr.format(prev_dow[2].getTime()));
		dateString = dateString.replace("Středa", dr.format(prev_dow[3].getTime()));
		dateString = dateString.replace("Čtvrtek", dr.format(prev_dow[4].getTime()));
		dateString = dateString.replace("Pátek", dr.format(prev_dow[5].getTime()));
		dateString = dateString.replace("Sobota", dr.format(prev_dow[6].getTime()));
		dateString = dateString.replace("Neděle", dr.format(prev_dow[0].getTime()));

		// finally, parse the date
		DateFormat formatter = new SimpleDateFormat("d.M.y 'v' HH:mm", new Locale("cs", "CZ"));
		Date date;
		try {
			// Any text that still does not fit "d.M.y v HH:mm" falls back to the current time
			// instead of failing the post.
			date = formatter.parse(dateString);
		} catch (ParseException e) {
			log("date parsing error - using current date.");
			date = new Date();
		}
		return date;
	}

	private String nodeToString(Node n) throws TransformerException {
		StringWriter sw = new StringWriter();
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		// HTML output leaves out the XML declaration and serializes the node itself, including its
		// own start and end tags.
		t.setOutputProperty(OutputKeys.METHOD, "html");
		t.transform(new DOMSource(n), new StreamResult(sw));
		return sw.toString();
	}

	private void createCategoryList() {
		// gather the posts' categories, each once
		for (WxrExport.BlogData.ItemData item : ex.bd.items.values()) {
			// Goes over every stored item, attachments included, and merges their category lists.
			ex.bd.categories.addAll(item.categories);
		}
		log("Found " + ex.bd.categories.size() + " categories.");
	}

	private void writeToWxr() throws IOException, TorritoException {
		log("Exporting to WXR file.");
		log("\tdestination = " + destination);
		// FileWriter creates or overwrites the destination file.
		ex.Export(new BufferedWriter(new FileWriter(destination)));
		log("Export finished.");
	}

	@Override
	public String getDescription() {
		// Explains the arguments Init expects: source is only the subdomain name.
		return "BlogCzParser - parses blogs from blog.cz.\n\n"
				+ "\tsource = name of the blog to import, eg. for (http://NAME.blog.cz) you input only NAME.\n"
				+ "\tdestination = path to the .wxr file that should be (over)written.";
	}

}
