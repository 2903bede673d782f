package torrito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import blogcz.BlogCzServer;

public class MainTest {

	// runs Main as a user does and reads the WXR back
	static Document runImport(String name, String source) throws Exception {
		File wxr = File.createTempFile("torrito", ".wxr");
		wxr.deleteOnExit();
		// Console output is thrown away; any status other than 0 fails the test before the file is
		// parsed.
		assertEquals(0, Main.Run(new String[] { name, source, wxr.getPath() }, new PrintStream(new ByteArrayOutputStream())));
		// The factory's default is not namespace aware, so tags are matched by their prefixed
		// names, such as "wp:post_date".
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(wxr);
	}

	// the item whose tag holds the value
	static Element item(Document doc, String tag, String value) {
		NodeList items = doc.getElementsByTagName("item");
		for (int i = 0; i < items.getLength(); i++) {
			// Compares only the first descendant with the tag; an item lacking that tag makes
			// value throw NullPointerException.
			if (value((Element) items.item(i), tag).equals(value)) return (Element) items.item(i);
		}
		throw new AssertionError("no item with " + tag + " " + value);
	}

	static String value(Element e, String tag) {
		// Returns the text of the first matching descendant in document order; called on the root
		// element, it picks the first author's login.
		return e.getElementsByTagName(tag).item(0).getTextContent();
	}

	@Test
	public void listsImporters() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(0, Main.Run(new String[0], new PrintStream(out)));
		assertTrue(out.toString().contains("BlogCzParser"));
		assertTrue(out.toString().contains("SblogCzFileParser"));
	}

	@Test
	public void unknownImporterFails() {
		assertEquals(1, Main.Run(new String[] { "NoSuchImporter", "a", "b" }, new PrintStream(new ByteArrayOutputStream())));
	}

	@Test
	public void failedImportExitsWithItsMessage() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The destination's folder does not exist, so the import fails and Run prints the
		// exception message after "Error: ".
		assertEquals(1, Main.Run(new String[] { "SblogCzFileParser", "src/test/resources/sblog/mujblog", "no/such/dir/out.wxr" },
				new PrintStream(out)));
		assertTrue(out.toString().contains("Error: Cannot write to output file."));
	}

	@Test
	public void importsSblogData() throws Exception {
		Document doc = runImport("SblogCzFileParser", "src/test/resources/sblog/mujblog");
		// two posts and one attachment: the page that isn't a post and the file:/// image are left out
		assertEquals(3, doc.getElementsByTagName("item").getLength());

		Element post = item(doc, "title", "První výlet & piknik");
		assertEquals("2010-05-12 14:30:00", value(post, "wp:post_date"));
		// Reads the text of the item's first category element, not its nicename attribute.
		assertEquals("Cestování", value(post, "category"));
		NodeList comments = post.getElementsByTagName("wp:comment");
		assertEquals(2, comments.getLength());
		Element comment = (Element) comments.item(1);
		assertEquals("Petr", value(comment, "wp:comment_author"));
		assertEquals("2010-05-13 09:10:00", value(comment, "wp:comment_date"));
		assertTrue(value(comment, "wp:comment_content").contains("jdu taky"));

		Element att = item(doc, "wp:post_type", "attachment");
		// The attachment is tied to its post by post_parent holding the post's id.
		assertEquals(value(post, "wp:post_id"), value(att, "wp:post_parent"));
		assertEquals("http://mujblog.sblog.cz/obrazky/snezka.jpg", value(att, "wp:attachment_url"));

		Element summer = item(doc, "title", "Léto");
		assertEquals("2010-06-01 08:00:00", value(summer, "wp:post_date"));
		assertEquals("Deník", value(summer, "category"));
	}

	@Test
	public void importsBlogCzBlog() throws Exception {
		// Port 0 lets the system choose a free port.
		ServerSocket server = BlogCzServer.start(new File("src/test/resources/blogcz"), 0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.getLocalPort()));
		Document doc;
		try {
			doc = runImport("BlogCzParser", "mujblog");
		} finally {
			// Closed in finally, so the serving thread's loop ends even when the import throws.
			server.close();
		}
		// three posts from two month pages, the second page of May included, and one attachment
		assertEquals(4, doc.getElementsByTagName("item").getLength());
		// item throws when nothing matches, so these two lines check that the posts exist.
		item(doc, "title", "Na Sněžce");
		item(doc, "title", "Léto");

		Element post = item(doc, "title", "První výlet & piknik");
		assertEquals("2010-05-12 14:30:00", value(post, "wp:post_date"));
		assertEquals("Cestování", value(post, "category"));
		assertEquals(value(post, "dc:creator"), value(doc.getDocumentElement(), "wp:author_login"));

		NodeList comments = post.getElementsByTagName("wp:comment");
		assertEquals("jana@example.cz", value((Element) comments.item(0), "wp:comment_author_email"));
		assertEquals("http://jana.blog.cz", value((Element) comments.item(0), "wp:comment_author_url"));
		// The expected date is computed from the day the test runs, so on the 1st of a month it is
		// the last day of the previous month.
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(yesterday.getTime()) + " 09:10:00",
				value((Element) comments.item(1), "wp:comment_date"));
		// a weekday name is the last such day before today
		Calendar saturday = Calendar.getInstance();
		// The loop steps back at least once, so a run on a Saturday expects the Saturday seven
		// days earlier, and a run on a Sunday expects the day before.
		do saturday.add(Calendar.DAY_OF_MONTH, -1); while (saturday.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(saturday.getTime()) + " 10:00:00",
				value((Element) comments.item(2), "wp:comment_date"));

		Element att = item(doc, "wp:post_type", "attachment");
		assertEquals(value(post, "wp:post_id"), value(att, "wp:post_parent"));
		assertEquals("http://mujblog.blog.cz/obrazky/krkonose.jpg", value(att, "wp:attachment_url"));

		NodeList categories = doc.getElementsByTagName("wp:cat_name");
		// Exactly two definitions are expected, in the order first seen.
		assertEquals(2, categories.getLength());
		assertEquals("Cestování", categories.item(0).getTextContent());
		assertEquals("Deník", categories.item(1).getTextContent());
	}
}
