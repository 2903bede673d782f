/*
 * Holds a blog as a tree of plain data objects (authors, categories and items) and writes it out
 * as a WXR document. Export walks the tree once in a fixed order: channel header, authors,
 * category definitions, then each item with its categories and comments. Every text value passes
 * through escape, and each category name also goes through nicename to get its slug. Item ids come
 * from a static counter shared by every ItemData in the JVM, while comment ids are numbered per
 * export.
 */
package torrito;

import java.io.BufferedWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Holds the imported blog and writes it as a WXR 1.2 file (WordPress eXtended
 * RSS), the format that WordPress's importer reads.
 */
public class WxrExport {

	public BlogData bd = new BlogData();

	public static class BlogData {
		public String description;
		public String blogTitle;
		public String blogUrl;
		public String hostingUrl;
		/**
		 * Linked maps keep insertion order, so authors and items are written in the order they
		 * were added.
		 */
		public Map<String, AuthorData> authors = new LinkedHashMap<String, AuthorData>();
		public Map<String, ItemData> items = new LinkedHashMap<String, ItemData>();
		/**
		 * A linked set drops repeated category names and keeps the order in which they were first
		 * seen.
		 */
		public Set<String> categories = new LinkedHashSet<String>();

		public static class AuthorData {
			public String login;
		}

		public static class ItemData {
			public enum PostStatus {
				PUBLISH, INHERIT
			}

			public enum PostType {
				POST, ATTACHMENT
			}

			/**
			 * Shared by every ItemData and never reset, so a second export in the same JVM
			 * continues numbering where the first stopped.
			 */
			static int lastId = 0;

			public int id = ++lastId; // unique, the parsers read it right after new
			/**
			 * Id of another item; it stays 0 unless set, and attachments carry their post's id
			 * here.
			 */
			public int parent;
			public String author;
			public String guid;
			public String link;
			public String slug;
			public String title;
			public String content;
			public String attachmentUrl;
			public Date date;
			public List<String> categories = new ArrayList<String>();
			public List<CommentData> comments = new ArrayList<CommentData>();
			public PostStatus status = PostStatus.PUBLISH;
			public PostType type = PostType.POST;

			public static class CommentData {
				public String author;
				public String email;
				public String url;
				public String content;
				public Date date;
			}
		}
	}

	BufferedWriter out;

	/**
	 * Writes the whole blog as WXR and closes the writer.
	 */
	public void Export(BufferedWriter writer) throws IOException {
		out = writer;
		try {
			// Locale.US keeps day and month names in English whatever the default locale is; both
			// formats use the JVM's default time zone.
			DateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
			DateFormat wpDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					+ "<rss version=\"2.0\" xmlns:excerpt=\"http://wordpress.org/export/1.2/excerpt/\""
					+ " xmlns:content=\"http://purl.org/rss/1.0/modules/content/\""
					+ " xmlns:wfw=\"http://wellformedweb.org/CommentAPI/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
					+ " xmlns:wp=\"http://wordpress.org/export/1.2/\">\n<channel>\n");
			element("title", bd.blogTitle);
			element("link", bd.blogUrl);
			element("description", bd.description);
			element("wp:wxr_version", "1.2");
			element("wp:base_site_url", bd.hostingUrl);
			element("wp:base_blog_url", bd.blogUrl);
			for (BlogData.AuthorData author : bd.authors.values()) {
				out.write("<wp:author>");
				element("wp:author_login", author.login);
				out.write("</wp:author>\n");
			}
			for (String category : bd.categories) {
				out.write("<wp:category>");
				element("wp:category_nicename", nicename(category));
				element("wp:category_parent", "");
				element("wp:cat_name", category);
				out.write("</wp:category>\n");
			}

			// Counts from 1 across all items, so comment ids are unique within one file.
			int commentId = 0;
			for (BlogData.ItemData item : bd.items.values()) {
				out.write("<item>\n");
				element("title", item.title);
				element("link", item.link);
				element("pubDate", item.date == null ? null : rfc822.format(item.date));
				element("dc:creator", item.author);
				// Written by hand because element cannot add the isPermaLink attribute.
				out.write("<guid isPermaLink=\"false\">" + escape(item.guid) + "</guid>\n");
				element("content:encoded", item.content);
				element("wp:post_id", Integer.toString(item.id));
				element("wp:post_date", item.date == null ? null : wpDate.format(item.date));
				element("wp:post_name", item.slug);
				element("wp:status", item.status.name().toLowerCase());
				element("wp:post_parent", Integer.toString(item.parent));
				element("wp:post_type", item.type.name().toLowerCase());
				if (item.attachmentUrl != null) element("wp:attachment_url", item.attachmentUrl);
				for (String category : item.categories) {
					out.write("<category domain=\"category\" nicename=\"" + escape(nicename(category)) + "\">"
							+ escape(category) + "</category>\n");
				}
				for (BlogData.ItemData.CommentData comment : item.comments) {
					out.write("<wp:comment>\n");
					element("wp:comment_id", Integer.toString(++commentId));
					element("wp:comment_author", comment.author);
					element("wp:comment_author_email", comment.email);
					element("wp:comment_author_url", comment.url);
					element("wp:comment_date", comment.date == null ? null : wpDate.format(comment.date));
					element("wp:comment_content", comment.content);
					element("wp:comment_approved", "1");
					out.write("</wp:comment>\n");
				}
				out.write("</item>\n");
			}
			out.write("</channel>\n</rss>\n");
		} finally {
			// Closes the caller's writer even when writing fails.
			out.close();
		}
	}

	private void element(String name, String value) throws IOException {
		// Only the value is escaped; a null value gives an empty element.
		out.write("<" + name + ">" + escape(value) + "</" + name + ">\n");
	}

	/**
	 * Escapes text for XML; everything outside ASCII becomes a character
	 * reference, so the file is right in whatever charset the writer uses.
	 */
	static String escape(String text) {
		if (text == null) return "";
		StringBuilder sb = new StringBuilder();
		// Walking code points turns a character outside the BMP into one reference: U+1F600 gives
		// "&#128512;" rather than two surrogate references.
		for (int c : text.codePoints().toArray()) {
			if (c == '&') sb.append("&amp;");
			else if (c == '<') sb.append("&lt;");
			else if (c == '>') sb.append("&gt;");
			else if (c == '"') sb.append("&quot;");
			else if (c < 0x20 && c != '\t' && c != '\n' && c != '\r') continue; // not allowed in XML
			else if (c > 126) sb.append("&#").append(c).append(';');
			else sb.append((char) c);
		}
		return sb.toString();
	}

	// category slug as WordPress makes it: "Cestování a jídlo" -> "cestovani-a-jidlo"
	static String nicename(String category) {
		// NFD splits accented letters into a base letter plus a mark, and the marks are removed.
		// Each run of other characters then becomes one dash, and edge dashes are trimmed. For
		// example, "Łódź" gives "odz" because "Ł" has no decomposition and turns into a dash that
		// is trimmed.
		return Normalizer.normalize(category, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase()
				.replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
	}
}
