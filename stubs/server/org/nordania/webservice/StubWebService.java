/*
 * Stand-in for the project's web service (stubs/, see README): a small working replacement of its REST API,
 * sync exchange, device-support page, logging endpoint and scraping service, listening on this machine.
 */
package org.nordania.webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.nordania.model.BibTex;
import org.nordania.model.Bookmark;
import org.nordania.model.Resource;
import org.nordania.model.util.PersonNameUtils;
import org.nordania.util.id.ISBNUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The web service stand-in. Users (name, API key, groups) and their posts (kept as the protocol's
 * post elements, by intrahash) start from stubs/server/data.xml. Run {@link #main(String[])} for a
 * standalone server, or {@link #start()} in tests.
 */
public final class StubWebService {

	/** the port of the tests and the app's webservice string */
	public static final int PORT = 18080;

	/** the folder of data.xml, the sample pages (papers/), the documents and the supported sites */
	private static final File DIR = new File("stubs/server");

	/** JVM-wide place of the running server's stop action, shared by all class loaders */
	private static final String STOP_PROPERTY = "org.nordania.webservice.stop";

	private static final String[] ACTIONS_CLIENT_TO_SERVER = { "UPLOAD", "UPDATE_SERVER", "DELETE_SERVER" };
	private static final String[] ACTIONS_SERVER_TO_CLIENT = { "DOWNLOAD", "UPDATE_CLIENT", "DELETE_CLIENT" };

	/** /api/users/{user}[/tags|/sync|/posts[/{hash}[/documents/{filename}]]] */
	private static final Pattern API_PATH = Pattern.compile("/api/users/([^/]+)(/tags|/sync|/posts(?:/([^/]+)(?:/documents/([^/]+))?)?)?/?");

	/** a link to a post: http://host/(bibtex|publication)/2{intrahash}/{user} */
	private static final Pattern POST_LINK = Pattern.compile("https?://[^/]+/(bibtex|publication)/2([0-9a-fA-F]{32})/([^/?#]+)");

	private static final Pattern META = Pattern.compile("<meta\\s[^>]*>", Pattern.CASE_INSENSITIVE);
	private static final Pattern META_NAME = Pattern.compile("name\\s*=\\s*\"(citation_\\w+)\"", Pattern.CASE_INSENSITIVE);
	private static final Pattern META_CONTENT = Pattern.compile("content\\s*=\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
	private static final Pattern SITE = Pattern.compile("\"host\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"\\s*,\\s*\"path\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

	private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

	/** the server last started by {@link #start()} in this class loader */
	private static StubWebService running;

	/** a user of the service */
	private static final class Account {
		private final String name;
		private final String apiKey;
		private final List<String> groups = new ArrayList<String>();
		/** post elements by intrahash */
		private final Map<String, Element> posts = new LinkedHashMap<String, Element>();
		/** hashes on both sides after the last sync */
		private Set<String> synced = new HashSet<String>();
		/** time of the last sync, millis */
		private long lastSync;

		private Account(final String name, final String apiKey) {
			this.name = name;
			this.apiKey = apiKey;
		}
	}

	private final HttpServer server;
	/** owner of all stored post elements */
	private final Document store;
	private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	/** document contents by md5 hash */
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

	private StubWebService(final int port) throws Exception {
		this.store = parse(Files.readAllBytes(new File(DIR, "data.xml").toPath()));
		for (final Element userElement : children(this.store.getDocumentElement(), "user")) {
			final Account account = new Account(userElement.getAttribute("name"), userElement.getAttribute("apikey"));
			for (final Element group : children(userElement, "group")) {
				account.groups.add(group.getAttribute("name"));
			}
			for (final Element post : children(userElement, "post")) {
				final Element resource = resource(post);
				for (final Element document : children(resource, "document")) {
					final byte[] content = Files.readAllBytes(new File(DIR, "documents/" + document.getAttribute("filename")).toPath());
					final String md5 = md5(content);
					document.setAttribute("md5hash", md5);
					this.files.put(md5, content);
				}
				this.put(account, post);
			}
			this.accounts.put(account.name, account);
		}
		this.server = HttpServer.create(new InetSocketAddress(port), 0);
		// more than one thread: the scraping service reads the sample pages from this server
		this.server.setExecutor(Executors.newCachedThreadPool(r -> {
			final Thread thread = new Thread(r, "stub-web-service");
			thread.setDaemon(true);
			return thread;
		}));
		this.server.createContext("/", this::handle);
		this.server.start();
	}

	/**
	 * Starts the stand-in on {@link #PORT} with the data reset to data.xml, stopping a
	 * server started before (also one started from another class loader, e.g. another Robolectric
	 * sandbox).
	 */
	public static synchronized void start() {
		final Object stop = System.getProperties().get(STOP_PROPERTY);
		if (stop instanceof Runnable) {
			((Runnable) stop).run();
		}
		try {
			running = new StubWebService(PORT);
		} catch (final Exception e) {
			throw new IllegalStateException("starting the web service stand-in failed", e);
		}
		final HttpServer server = running.server;
		System.getProperties().put(STOP_PROPERTY, (Runnable) () -> server.stop(0));
	}

	/**
	 * @return the messages the logging endpoint recorded since {@link #start()}
	 */
	public static List<String> messages() {
		return running.messages;
	}

	/**
	 * @param user
	 * @return the live map of the user's post elements by intrahash (tests change the server's side with it)
	 */
	public static Map<String, Element> posts(final String user) {
		return running.accounts.get(user).posts;
	}

	/**
	 * Starts a standalone server.
	 * @param args the port (default 18080)
	 */
	public static void main(final String[] args) throws Exception {
		final int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		new StubWebService(port);
		System.out.println("web service stand-in listening on http://localhost:" + port + " (users alice/alice-key, bob/bob-key)");
	}

	private void handle(final HttpExchange exchange) throws IOException {
		try {
			final String path = exchange.getRequestURI().getPath();
			final String method = exchange.getRequestMethod();
			final Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
			if (path.startsWith("/papers/")) {
				this.sendFile(exchange, new File(DIR, "papers/" + path.substring("/papers/".length())), "text/html; charset=UTF-8");
			} else if ("/scrapingservice/supportedScraperSites.json".equals(path)) {
				this.sendFile(exchange, new File(DIR, "supportedScraperSites.json"), "application/json");
			} else if ("/scrapingservice/android/logging".equals(path) && "POST".equals(method)) {
				this.messages.add(form(new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8)).get("message"));
				send(exchange, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
			} else if ("/scrapingservice".equals(path)) {
				final Element post = this.scrape(query.get("url"), query.get("selection"));
				if (post == null) {
					send(exchange, 404, "text/plain", "nothing found".getBytes(StandardCharsets.UTF_8));
				} else {
					sendXml(exchange, 200, post);
				}
			} else if ("/devicesupport".equals(path)) {
				final Account account = this.authenticate(exchange);
				if (account != null) {
					final String link = "nordania://settings?username=" + account.name + "&amp;apiKey=" + account.apiKey;
					send(exchange, 200, "text/html; charset=UTF-8", ("<html><body><h1>Your device</h1><p><a href=\"" + link
							+ "\">Sign in on this device</a></p></body></html>").getBytes(StandardCharsets.UTF_8));
				}
			} else if (path.startsWith("/api/")) {
				final Account account = this.authenticate(exchange);
				if (account != null) {
					this.api(exchange, account, method, path, query);
				}
			} else {
				send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (final Exception e) {
			e.printStackTrace();
			try {
				send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			} catch (final IOException sent) {
				// the response had begun
			}
		} finally {
			exchange.close();
		}
	}

	/**
	 * @return the account of the request's Basic credentials, or null after answering 401
	 */
	private Account authenticate(final HttpExchange exchange) throws IOException {
		final String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header != null && header.startsWith("Basic ")) {
			final String[] credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
			final Account account = this.accounts.get(credentials[0]);
			if (account != null && credentials.length == 2 && account.apiKey.equals(credentials[1])) {
				return account;
			}
		}
		exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"nordania\"");
		send(exchange, 401, "text/plain", "wrong username or API key".getBytes(StandardCharsets.UTF_8));
		return null;
	}

	private synchronized void api(final HttpExchange exchange, final Account account, final String method, final String path, final Map<String, String> query) throws Exception {
		final Matcher matcher = API_PATH.matcher(path);
		if (!matcher.matches()) {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (!account.name.equals(matcher.group(1))) {
			send(exchange, 403, "text/plain", "forbidden".getBytes(StandardCharsets.UTF_8));
			return;
		}
		final String part = matcher.group(2) == null ? "" : matcher.group(2);
		final String hash = matcher.group(3);
		final String fileName = matcher.group(4);
		if (part.isEmpty() && "GET".equals(method)) {
			final Element user = this.store.createElement("user");
			user.setAttribute("name", account.name);
			for (final String group : account.groups) {
				((Element) user.appendChild(this.store.createElement("group"))).setAttribute("name", group);
			}
			sendXml(exchange, 200, user);
		} else if ("/tags".equals(part) && "GET".equals(method)) {
			sendXml(exchange, 200, this.tags(account));
		} else if ("/sync".equals(part) && "POST".equals(method)) {
			sendXml(exchange, 200, this.sync(account, parse(read(exchange.getRequestBody())), query.get("direction"), query.get("strategy")));
		} else if ("/posts".equals(part) && "POST".equals(method)) {
			sendXml(exchange, 201, this.put(account, this.receivePost(exchange)));
		} else if (fileName != null && "GET".equals(method)) {
			final Element post = account.posts.get(hash);
			byte[] content = null;
			for (final Element document : post == null ? new ArrayList<Element>() : children(resource(post), "document")) {
				if (fileName.equals(document.getAttribute("filename"))) {
					content = this.files.get(document.getAttribute("md5hash"));
				}
			}
			if (content == null) {
				send(exchange, 404, "text/plain", "no such document".getBytes(StandardCharsets.UTF_8));
			} else {
				send(exchange, 200, "application/octet-stream", content);
			}
		} else if (hash != null && fileName == null) {
			final Element post = account.posts.get(hash);
			if ("PUT".equals(method)) {
				final Element newPost = this.receivePost(exchange);
				account.posts.remove(hash);
				sendXml(exchange, 200, this.put(account, newPost));
			} else if (post == null) {
				send(exchange, 404, "text/plain", "no such post".getBytes(StandardCharsets.UTF_8));
			} else if ("GET".equals(method)) {
				sendXml(exchange, 200, post);
			} else if ("DELETE".equals(method)) {
				account.posts.remove(hash);
				send(exchange, 200, "text/plain", "deleted".getBytes(StandardCharsets.UTF_8));
			} else {
				send(exchange, 405, "text/plain", "method not allowed".getBytes(StandardCharsets.UTF_8));
			}
		} else {
			send(exchange, 405, "text/plain", "method not allowed".getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * @return the post element of the request body, owned by the store
	 */
	private Element receivePost(final HttpExchange exchange) throws Exception {
		final List<Element> posts = children(parse(read(exchange.getRequestBody())).getDocumentElement(), "post");
		if (posts.isEmpty()) {
			throw new IllegalArgumentException("no post in the request");
		}
		return (Element) this.store.importNode(posts.get(0), true);
	}

	/**
	 * Stores the post as the account's: its user element names the account, missing hashes are calculated.
	 * @return the stored post
	 */
	private Element put(final Account account, final Element post) throws Exception {
		for (final Element user : children(post, "user")) {
			post.removeChild(user);
		}
		final Element user = this.store.createElement("user");
		user.setAttribute("name", account.name);
		post.insertBefore(user, post.getFirstChild());
		final Element resource = resource(post);
		if (resource.getAttribute("intrahash").isEmpty()) {
			calculateHashes(resource);
		}
		account.posts.put(resource.getAttribute("intrahash"), post);
		return post;
	}

	/**
	 * @return the tags element: the account's tags with their counts for the account and for all users
	 */
	private Element tags(final Account account) {
		final Map<String, int[]> counts = new TreeMap<String, int[]>();
		for (final Account other : this.accounts.values()) {
			for (final Element post : other.posts.values()) {
				for (final Element tag : children(post, "tag")) {
					final int[] count = counts.computeIfAbsent(tag.getAttribute("name"), name -> new int[2]);
					count[0] += other == account ? 1 : 0;
					count[1]++;
				}
			}
		}
		final Element tags = this.store.createElement("tags");
		for (final Map.Entry<String, int[]> entry : counts.entrySet()) {
			if (entry.getValue()[0] > 0) {
				final Element tag = (Element) tags.appendChild(this.store.createElement("tag"));
				tag.setAttribute("name", entry.getKey());
				tag.setAttribute("usercount", String.valueOf(entry.getValue()[0]));
				tag.setAttribute("globalcount", String.valueOf(entry.getValue()[1]));
			}
		}
		return tags;
	}

	/**
	 * Makes the sync plan. A post is new, changed or deleted on a side when compared with the
	 * account's record of the last sync: the hashes on both sides then, and its time (change dates
	 * after it are changes). Both sides changed: the strategy decides. Actions the direction does not
	 * allow become OK; the record keeps only the posts on both sides after the plan, so that a post
	 * left on one side is never deleted by the next sync.
	 * @return the syncPosts element
	 */
	private Element sync(final Account account, final Document request, final String direction, final String strategy) {
		final Map<String, Element> client = new LinkedHashMap<String, Element>();
		for (final Element syncPosts : children(request.getDocumentElement(), "syncPosts")) {
			for (final Element syncPost : children(syncPosts, "syncPost")) {
				client.put(syncPost.getAttribute("hash"), syncPost);
			}
		}
		final Set<String> hashes = new LinkedHashSet<String>(client.keySet());
		hashes.addAll(account.posts.keySet());
		final Set<String> synced = new HashSet<String>();
		final Element plan = this.store.createElement("syncPosts");
		for (final String hash : hashes) {
			final Element clientPost = client.get(hash);
			final Element serverPost = account.posts.get(hash);
			String action;
			if (clientPost != null && serverPost != null) {
				final long clientChange = parseDate(clientPost.getAttribute("changeDate"));
				final long serverChange = parseDate(serverPost.getAttribute("changedate"));
				final boolean clientChanged = clientChange > account.lastSync;
				final boolean serverChanged = serverChange > account.lastSync;
				if (clientChange == serverChange || !clientChanged && !serverChanged) {
					action = "OK";
				} else if (clientChanged && serverChanged) {
					final boolean clientWins;
					if ("client_wins".equals(strategy)) {
						clientWins = true;
					} else if ("server_wins".equals(strategy)) {
						clientWins = false;
					} else if ("first_wins".equals(strategy)) {
						clientWins = clientChange < serverChange;
					} else {
						clientWins = clientChange > serverChange;
					}
					action = clientWins ? "UPDATE_SERVER" : "UPDATE_CLIENT";
				} else {
					action = clientChanged ? "UPDATE_SERVER" : "UPDATE_CLIENT";
				}
			} else if (clientPost != null) {
				action = account.synced.contains(hash) ? "DELETE_CLIENT" : "UPLOAD";
			} else {
				action = account.synced.contains(hash) ? "DELETE_SERVER" : "DOWNLOAD";
			}
			if ("client_to_server".equals(direction) && !contains(ACTIONS_CLIENT_TO_SERVER, action)
					|| "server_to_client".equals(direction) && !contains(ACTIONS_SERVER_TO_CLIENT, action)) {
				action = "OK";
			}
			final boolean onClient = clientPost != null ? !"DELETE_CLIENT".equals(action) : "DOWNLOAD".equals(action);
			final boolean onServer = serverPost != null ? !"DELETE_SERVER".equals(action) : "UPLOAD".equals(action);
			if (onClient && onServer) {
				synced.add(hash);
			}
			final Element syncPost = (Element) plan.appendChild(this.store.createElement("syncPost"));
			syncPost.setAttribute("hash", hash);
			if (serverPost != null) {
				syncPost.setAttribute("createDate", serverPost.getAttribute("postingdate"));
				syncPost.setAttribute("changeDate", serverPost.getAttribute("changedate"));
			} else {
				syncPost.setAttribute("createDate", clientPost.getAttribute("createDate"));
				syncPost.setAttribute("changeDate", clientPost.getAttribute("changeDate"));
			}
			syncPost.setAttribute("action", action);
			if ("DOWNLOAD".equals(action) || "UPDATE_CLIENT".equals(action)) {
				syncPost.appendChild(serverPost.cloneNode(true));
			}
		}
		account.synced = synced;
		account.lastSync = System.currentTimeMillis();
		return plan;
	}

	/**
	 * The scraping service: a link to a stored post gives that post, a page of a supported site the
	 * publication its citation_* meta tags describe, an ISBN or ISSN the stored publication carrying it.
	 * @return the post element or null
	 */
	private Element scrape(final String url, final String selection) throws Exception {
		if (url != null) {
			final Matcher link = POST_LINK.matcher(url);
			if (link.matches()) {
				synchronized (this) {
					final Account account = this.accounts.get(link.group(3));
					return account == null ? null : account.posts.get(link.group(2).toLowerCase());
				}
			}
			if (this.supported(url)) {
				return this.scrapePage(url);
			}
		}
		String id = ISBNUtils.extractISBN(selection);
		if (id == null) {
			id = ISBNUtils.extractISSN(selection);
		}
		if (id != null) {
			id = id.replace("-", "");
			synchronized (this) {
				for (final Account account : this.accounts.values()) {
					for (final Element post : account.posts.values()) {
						if (resource(post).getAttribute("misc").replaceAll("[- ]", "").toUpperCase().contains(id)) {
							return post;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * @return true if the url matches an entry of supportedScraperSites.json
	 */
	private boolean supported(final String url) throws IOException {
		final URL parsed = new URL(url);
		final Matcher site = SITE.matcher(new String(Files.readAllBytes(new File(DIR, "supportedScraperSites.json").toPath()), StandardCharsets.UTF_8));
		while (site.find()) {
			final String path = site.group(2).replace("\\\\", "\\");
			if (Pattern.compile(site.group(1).replace("\\\\", "\\")).matcher(parsed.getHost()).find()
					&& ("null".equals(path) || Pattern.compile(path).matcher(parsed.getPath()).find())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Fetches the page and builds a publication post from its citation_* meta tags.
	 * @return the post element or null if the page has no citation_title
	 */
	private Element scrapePage(final String url) throws Exception {
		final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(5000);
		if (connection.getResponseCode() != 200) {
			return null;
		}
		final String page = new String(read(connection.getInputStream()), StandardCharsets.UTF_8);
		final Map<String, List<String>> meta = new HashMap<String, List<String>>();
		final Matcher tag = META.matcher(page);
		while (tag.find()) {
			final Matcher name = META_NAME.matcher(tag.group());
			final Matcher content = META_CONTENT.matcher(tag.group());
			if (name.find() && content.find()) {
				meta.computeIfAbsent(name.group(1).toLowerCase(), key -> new ArrayList<String>()).add(unescape(content.group(1)).trim());
			}
		}
		if (!meta.containsKey("citation_title")) {
			return null;
		}
		final Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("title", first(meta, "citation_title"));
		fields.put("author", meta.containsKey("citation_author") ? String.join(" and ", meta.get("citation_author")) : null);
		final String date = first(meta, "citation_publication_date", "citation_date", "citation_year");
		fields.put("year", date == null || date.length() < 4 ? null : date.substring(0, 4));
		fields.put("journal", first(meta, "citation_journal_title"));
		fields.put("booktitle", first(meta, "citation_conference_title"));
		fields.put("volume", first(meta, "citation_volume"));
		fields.put("number", first(meta, "citation_issue"));
		final String firstPage = first(meta, "citation_firstpage");
		final String lastPage = first(meta, "citation_lastpage");
		fields.put("pages", firstPage != null && lastPage != null ? firstPage + "--" + lastPage : firstPage);
		fields.put("publisher", first(meta, "citation_publisher"));
		fields.put("abstract", first(meta, "citation_abstract"));
		final List<String> misc = new ArrayList<String>();
		for (final String id : new String[] { "isbn", "issn", "doi" }) {
			final String value = first(meta, "citation_" + id);
			if (value != null) {
				misc.add(id + " = {" + value + "}");
			}
		}
		fields.put("misc", misc.isEmpty() ? null : String.join(", ", misc));
		fields.put("entrytype", fields.get("journal") != null ? "article" : fields.get("booktitle") != null ? "inproceedings"
				: meta.containsKey("citation_isbn") ? "book" : "misc");
		fields.put("url", url);
		synchronized (this) {
			final Element post = this.store.createElement("post");
			final Element bibtex = (Element) post.appendChild(this.store.createElement("bibtex"));
			for (final Map.Entry<String, String> field : fields.entrySet()) {
				if (field.getValue() != null) {
					bibtex.setAttribute(field.getKey(), field.getValue());
				}
			}
			calculateHashes(bibtex);
			return post;
		}
	}

	/**
	 * Sets intrahash and interhash of the bookmark or bibtex element, by the model's rules.
	 */
	private static void calculateHashes(final Element resource) throws Exception {
		final Resource model;
		if ("bookmark".equals(resource.getTagName())) {
			final Bookmark bookmark = new Bookmark();
			bookmark.setUrl(resource.getAttribute("url"));
			model = bookmark;
		} else {
			final BibTex bibtex = new BibTex();
			final NamedNodeMap attributes = resource.getAttributes();
			for (int i = 0; i < attributes.getLength(); i++) {
				final Attr attribute = (Attr) attributes.item(i);
				final String name = attribute.getName();
				if ("author".equals(name)) {
					bibtex.setAuthor(PersonNameUtils.discoverPersonNames(attribute.getValue()));
				} else if ("editor".equals(name)) {
					bibtex.setEditor(PersonNameUtils.discoverPersonNames(attribute.getValue()));
				} else {
					try {
						BibTex.class.getMethod("set" + Character.toUpperCase(name.charAt(0)) + name.substring(1), String.class).invoke(bibtex, attribute.getValue());
					} catch (final NoSuchMethodException e) {
						// not a field of the model
					}
				}
			}
			model = bibtex;
		}
		model.recalculateHashes();
		resource.setAttribute("intrahash", model.getIntraHash());
		resource.setAttribute("interhash", model.getInterHash());
	}

	/**
	 * @return the post's bookmark or bibtex element
	 */
	private static Element resource(final Element post) {
		for (Node node = post.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && ("bookmark".equals(node.getNodeName()) || "bibtex".equals(node.getNodeName()))) {
				return (Element) node;
			}
		}
		throw new IllegalArgumentException("post without bookmark or bibtex");
	}

	private static List<Element> children(final Element parent, final String name) {
		final List<Element> children = new ArrayList<Element>();
		final NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i) instanceof Element && name.equals(nodes.item(i).getNodeName())) {
				children.add((Element) nodes.item(i));
			}
		}
		return children;
	}

	private static String first(final Map<String, List<String>> meta, final String... names) {
		for (final String name : names) {
			if (meta.containsKey(name) && !meta.get(name).get(0).isEmpty()) {
				return meta.get(name).get(0);
			}
		}
		return null;
	}

	private static String unescape(final String html) {
		return html.replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
	}

	private static boolean contains(final String[] values, final String value) {
		for (final String candidate : values) {
			if (candidate.equals(value)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the millis of a protocol date (e.g. 2026-12-18T10:15:30.000+01:00), 0 for none
	 */
	private static long parseDate(final String date) {
		return date == null || date.isEmpty() ? 0 : OffsetDateTime.parse(date).toInstant().toEpochMilli();
	}

	/**
	 * @return the millis formatted as the protocol's dates
	 */
	public static String formatDate(final long millis) {
		return DATE_FORMAT.format(Instant.ofEpochMilli(millis).atOffset(ZoneOffset.UTC));
	}

	private static Map<String, String> form(final String encoded) throws IOException {
		final Map<String, String> values = new HashMap<String, String>();
		if (encoded != null && !encoded.isEmpty()) {
			for (final String pair : encoded.split("&")) {
				final int equals = pair.indexOf('=');
				if (equals > 0) {
					values.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
				}
			}
		}
		return values;
	}

	private static Document parse(final byte[] xml) throws Exception {
		final DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
		factory.setExpandEntityReferences(false);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	private static String md5(final byte[] content) throws Exception {
		final StringBuilder hex = new StringBuilder();
		for (final byte b : MessageDigest.getInstance("MD5").digest(content)) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	private static byte[] read(final InputStream input) throws IOException {
		try {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			input.transferTo(out);
			return out.toByteArray();
		} finally {
			input.close();
		}
	}

	private void sendFile(final HttpExchange exchange, final File file, final String contentType) throws IOException {
		if (file.getName().matches("[\\w.-]+") && !file.getName().startsWith(".") && file.isFile()) {
			send(exchange, 200, contentType, Files.readAllBytes(file.toPath()));
		} else {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Sends <nordania>element</nordania>.
	 */
	private static void sendXml(final HttpExchange exchange, final int status, final Element element) throws Exception {
		final Document document = DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder().newDocument();
		document.appendChild(document.createElement("nordania")).appendChild(document.importNode(element, true));
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		TransformerFactory.newDefaultInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
		send(exchange, status, "application/xml; charset=UTF-8", out.toByteArray());
	}

	private static void send(final HttpExchange exchange, final int status, final String contentType, final byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			exchange.getResponseBody().write(body);
		}
	}
}
