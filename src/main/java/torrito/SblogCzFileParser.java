/*
 * Converts an offline copy of a blog into a WXR export: a folder of post subfolders, each holding
 * one HTML file per post. Run checks the Init/Run lifecycle flags, lists the post files and hands
 * each one to processPost. processPost parses the file with JTidy, pulls the title, date,
 * category, content, comments and image sources out by XPath, and adds the post and its image
 * attachments to the shared WxrExport. A failure inside one post or one comment is logged with a
 * stack trace and skipped, while counters and skipped paths build up in fields for the summary
 * that comes before the export.
 */
package torrito;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

public class SblogCzFileParser implements Torrito {

	String source;
	String destination;
	
	WxrExport ex;
	
	PrintStream logstream;
	
	/**
	 * Init sets initialized; Run sets running for its duration and sets finished only after a
	 * successful export. Run refuses to start unless initialized is set and neither running nor
	 * finished is.
	 */
	boolean initialized = false;
	boolean running = false;
	boolean finished = false;
	/**
	 * Filled by processPost across all posts and reported once by Run before exporting.
	 */
	int attachmentCount;
	int commentCount;
	List<String> skippedPosts;
	
	@Override
	public void Init(String source, String destination, OutputStream log) {
		
		this.source = source;
		this.destination = destination;
		
		// With autoflush, each log call flushes at once, because log always ends its message with
		// a newline. The log therefore stays current even when a later step throws.
		logstream = new PrintStream(
			log,
			true //autoflush
		);
		
		// Init replaces the exporter and clears the counters, so calling Init again discards
		// everything collected so far.
		ex = new WxrExport();
		attachmentCount = 0;
		commentCount = 0;
		skippedPosts = new ArrayList<String>();
		
		initialized = true;
		
		log("SblogCzParser initialized:\n"
				+"\tsrc: \""+source+"\"\n"
				+"\tdst: \""+destination+"\"");
	}

	@Override
	public void Run() throws TorritoException {
		
		
		if(!initialized){
			throw new TorritoException("Need to initialize before running.");
		}
		
		if(running){
			throw new TorritoException("Parser instance already running.");
		}
		
		if(finished){
			throw new TorritoException("Parser has already finished execution.");
		}
		
		running = true;
		
		ex.bd.blogTitle = "sblog_import";
		ex.bd.blogUrl = "http://"+(new File(source).getName())+".sblog.cz";
		ex.bd.hostingUrl = "http://sblog.cz";
		
		// Throws and clears running when the posts folder cannot be listed, so no export happens
		// in that case.
		final File[] postFiles = createPostFileList(); // get posts from offline data directory
		log("Processing posts...");
		
		for(final File postFile : postFiles){	
			processPost(postFile);
		}
		
		log(
			"Processed "+postFiles.length+" posts, "+commentCount+" comments and "+attachmentCount+" attachments.");
		
		if(skippedPosts.size() > 0){
			String msg = "Skipped posts:";
			for(String skippedPost : skippedPosts){
				msg += "\n"+"\t"+skippedPost;
			}
			log(msg);
		}
		
		log("Exporting to WXR file.");
		log("\tdestination = "+destination);
		try {
			ex.Export(
				new BufferedWriter(
					new FileWriter(destination)
				)
			);
		} catch (IOException e) {
			// Clears running so a failed write does not leave the instance marked as running;
			// finished stays false.
			running = false;
			throw new TorritoException("Cannot write to output file.", e);
		}
		log("Export finished.");
		log("SblogCzParser has finished");
		running = false;
		finished = true;
	}

	private void processPost(final File postFile) {
		
		log("Processing post "+postFile.getName()+"...");
		
		try (
			InputStreamReader postReader = new InputStreamReader(
				new FileInputStream(
					postFile
				),
				"UTF-8"
			)
		) {
			
			Tidy tidy = new Tidy();
			tidy.setQuiet(true);
			tidy.setShowWarnings(false);
			// Tidy turns loosely written HTML into a DOM that XPath can query. Passing null as the
			// output stream means no tidied copy is written anywhere.
			Document doc = tidy.parseDOM(
				postReader,
				null
			);
			
			WxrExport.BlogData.ItemData post = new WxrExport.BlogData.ItemData();
			post.author = "sblog_import";
			// The guid and slug both derive from the id that WxrExport assigns to each new item.
			post.guid = "sblog-import-"+Integer.toString(post.id);
			post.slug = post.guid;
			// This lookup, like the date and category lookups below, throws a NullPointerException
			// when the element or its text is missing; the outer catch turns that into a skipped
			// post.
			post.title = evalXpathNode("//div[@class=\"prispevek\"]/h2", doc).getFirstChild().getNodeValue();
			
			log("\ttitle = "+post.title);
			
			// Parses stamps such as "5.3.2012 14:07", where the single-letter fields also accept
			// two-digit values.
			DateFormat dateFormat = new SimpleDateFormat("d.M.y H:m");
			post.date = 
				dateFormat.parse(
					evalXpathNode("//div[@class=\"prispevek\"]/div[@class=\"oprispevku\"]/span[@class=\"cas\"]", doc).getFirstChild().getNodeValue()
				);
			
			log("\tdate = "+post.date.toString());
			
			post.categories.add(
				evalXpathNode("//div[@class=\"prispevek\"]/div[@class=\"oprispevku\"]/span[@class=\"kategorie\"]", doc).getFirstChild().getNodeValue()
			);
			
			
			String content = nodeToString(
				evalXpathNode("//div[@class=\"prispevek\"]/div[@class=\"clanek\"]", doc)
			);
			
			// The serialized div includes its own tags. Cutting 20 characters from the front
			// removes exactly <div class="clanek">, and cutting 6 from the end removes </div>,
			// which leaves only the inner HTML.
			post.content = content.substring(20, content.length()-6);
			
			// process comments:
			log("Processing comments...");
			
			NodeList commentNodes = evalXpathNodeList("//div[@class=\"komentar\"]", doc);
			
			for(int i=0; i<commentNodes.getLength(); i++){
				
				// Each comment has its own try block, so one malformed comment is logged and
				// dropped without losing the post.
				try{
					
					log("Found comment:");
					
					final Node commentNode = commentNodes.item(i);
					
					WxrExport.BlogData.ItemData.CommentData comment = new WxrExport.BlogData.ItemData.CommentData();
					
					// Positional access: children 2 and 4 of the comment's first child hold the
					// date and the author. Any change in that markup throws and skips the comment.
					comment.date =
						dateFormat.parse(
							commentNode.getFirstChild().getChildNodes().item(2).getFirstChild().getNodeValue()
						);
					
					log("\tdate = "+comment.date.toString());
					
					comment.author =
						commentNode.getFirstChild().getChildNodes().item(4).getFirstChild().getNodeValue();
					
					log("\tauthor = "+comment.author);
					
					comment.content = nodeToString(commentNode.getChildNodes().item(1));
					// Drops the first 18 and the last 6 characters of the serialized node. This
					// yields the inner content only when the wrapper tags have exactly those
					// lengths.
					comment.content = comment.content.substring(18, comment.content.length()-6);
					
					post.comments.add(comment);
					
					commentCount++;
				} 
				
				catch(Exception e){
					log("Error while processing comment in post "+postFile.getPath()+". Skipping.");
					logException(e);
				}
				
				
				
			}
			
			// The post is keyed by its absolute path and stored before attachments are collected.
			// A failure during the image loop therefore leaves the post in the export, while its
			// path is also listed as skipped.
			ex.bd.items.put(postFile.getAbsolutePath(), post);
			
			
			// look up image attachments
			log("Looking for attached images...");
			
			// Only images inside the post body are considered; images in comments are not.
			NodeList imgSrcNodes = evalXpathNodeList("//div[@class=\"prispevek\"]/div[@class=\"clanek\"]//img/@src", doc);
			
			for(int i = 0; i<imgSrcNodes.getLength(); i++){
				
				final String imgSrc = imgSrcNodes.item(i).getNodeValue();
				
				// skip local files (download of remote file to local filesystem will not be done, we can only assume that it is stored somewhere...)
				if(imgSrc.startsWith("file:///")){
					
					log("skipping image "+imgSrc+"(cannot attach)");
					continue;
					
				}
				
				WxrExport.BlogData.ItemData att = new WxrExport.BlogData.ItemData();
				
				att.title = "imported from sblog.cz ("+att.id+")";
				att.link = imgSrc;
				att.author = post.author;
				
				att.guid = "sblog-import-"+Integer.toString(att.id);
				att.slug = att.guid;
				
				// The parent id ties the attachment to the post it was found in.
				att.parent = post.id;
				
				att.status = WxrExport.BlogData.ItemData.PostStatus.INHERIT;
				att.type = WxrExport.BlogData.ItemData.PostType.ATTACHMENT;
				att.attachmentUrl = imgSrc;
				
				ex.bd.items.put(imgSrc, att);
				
				attachmentCount++;
				
				log("Attached image "+imgSrc);
				
			}

		
			
			
			
			
		} 
		catch(Exception e){
			// Any exception from reading, parsing or date handling ends up here, so Run always
			// continues with the next post.
			log("Error while processing post "+postFile.getPath()+". Skipping.");
			logException(e);
			skippedPosts.add(postFile.getPath());
		}
		
	}

	/**
	 * A single XPath instance is shared by every lookup in this class.
	 */
	static final XPath xp = XPathFactory.newInstance().newXPath();
	
	private NodeList evalXpathNodeList(String expr, Object doc) throws XPathExpressionException{
		return (NodeList)
			xp.evaluate(
				expr,
				doc,
				XPathConstants.NODESET
			);
	}
	
	private Node evalXpathNode(String expr, Object doc) throws XPathExpressionException{
		return (Node)
			xp.evaluate(
				expr,
				doc,
				XPathConstants.NODE
			);
	}

	/**
	 * The HTML output method and the omitted declaration keep the markup close to the source. The
	 * result still includes the node's own start and end tags, which the callers cut off.
	 */
	private String nodeToString(Node node) throws TransformerException {
		
		StringWriter sw = new StringWriter();

		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.setOutputProperty(OutputKeys.METHOD, "html");
		transformer.transform(new DOMSource(node), new StreamResult(sw));
		
		return sw.toString();
	}
	
	private File[] createPostFileList() throws TorritoException {
		
		log("Generating post list...");
		
		// Expected layout: source/prispevky/<subfolder>/<post file>, where directories nested
		// below the subfolders are ignored.
		File folder = new File(source+"/prispevky");
		File subfolders[] = folder.listFiles(new FileFilter(){
			@Override
			public boolean accept(File file) {
				return(file.isDirectory());
			}
		});
		
		// listFiles returns null when the path is not a readable directory.
		if(subfolders == null){
			running = false;
			throw new TorritoException("Cannot read posts folder "+folder.getPath()+".");
		}
		
		List<File> allPostFiles = new ArrayList<File>();
		
		for(File subfolder : subfolders){
			
			File[] postFiles = subfolder.listFiles(new FileFilter(){
				@Override
				public boolean accept(File pathname) {
					return(!pathname.isDirectory());
				}
			});
			
			allPostFiles.addAll(Arrays.asList(postFiles));
		}
		
		log("Found "+allPostFiles.size()+" posts.");
		
		// The order follows listFiles, which does not guarantee any order, so post processing
		// order may vary.
		return(allPostFiles.toArray(new File[0]));
	}
	
	private void log(String message){
		
		logstream.append(
			message+"\n"
		);
		
	}	
	
	private void logException(Exception ex){
		final StringWriter stackTraceWriter = new StringWriter();
		// The trace is captured as text so it goes through log and lands in the same stream as the
		// other messages.
		ex.printStackTrace(new PrintWriter(stackTraceWriter));
		
		log(
			"BEGIN STACK TRACE:\n"+
			stackTraceWriter.toString()+"\n\n"+
			"STACK TRACE END\n"+
			"(this information is usable for debugging)"
		);
	}
	
	@Override
	public boolean isFinished() {	
		// True only after Run has exported successfully.
		return finished;
	}
	
	@Override
	public void Gui() {	
		// no GUI
	}

	@Override
	public String getName() {
		return "SblogCzFileParser";
	}

	@Override
	public boolean hasGui() {
		return false;
	}

	@Override
	public String getDescription() {
		return "SblogCzFileParser - parses sblog.cz downloaded blog data offline (because sblog.cz service is goint go be terminated very soon)\n\n"
		+ "\tsource = path to the blog data directory (without the trailing slash)\n"
		+ "\tdestination = path to the .wxr file that should be (over)written.";
	}
	
}
