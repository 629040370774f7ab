/*
 * Checks the renderers that turn the protocol's XML into model objects and back. PostRenderer and
 * SynchronizationPostRenderer are tested by round trips: serialize into a StringWriter, then start
 * on a StringReader and read with hasNext and next. TagRenderer and UserRenderer read hand-written
 * responses, and a sync plan is built by embedding a serialized post inside a syncPost. A response
 * without the expected element must end in an XmlPullParserException, awaited on another thread
 * with a timeout.
 */
package org.nordania.android.service.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.nordania.model.BibTex;
import org.nordania.model.Document;
import org.nordania.model.Group;
import org.nordania.model.Post;
import org.nordania.model.Resource;
import org.nordania.model.Tag;
import org.nordania.model.User;
import org.nordania.model.sync.SynchronizationAction;
import org.nordania.model.sync.SynchronizationPost;
import org.nordania.model.util.PersonNameUtils;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The protocol's XML as the renderers read and write it.
 */
@RunWith(RobolectricTestRunner.class)
public class RendererTest {

	/** A post and sync posts come back from serialize then parse as they were; null values are left out. */
	@Test
	public void postAndSyncPostsRoundTrip() throws Exception {
		final Post<BibTex> post = new Post<BibTex>();
		post.setUser(new User("alice"));
		post.getGroups().add(new Group("friends"));
		post.getTags().add(new Tag("sync"));
		post.getTags().add(new Tag("crdt"));
		// Quote, angle bracket and ampersand must be escaped by the writer and restored by the
		// parser for the equality check to hold.
		post.setDescription("a \"quoted\" <note> & more");
		// Both dates are whole seconds after the epoch (1000 and 2000 ms), and equals compares
		// them to the millisecond.
		post.setDate(new Date(1000));
		post.setChangeDate(new Date(2000));
		final BibTex bibtex = new BibTex();
		bibtex.setTitle("Conflict-free replicated shelves");
		// Names come in "Last, First and Last, First" form, and the same string must come back
		// from serializePersonNames after parsing.
		bibtex.setAuthor(PersonNameUtils.discoverPersonNames("Lindqvist, Astrid and Berg, Tomas"));
		bibtex.setEntrytype("article");
		bibtex.setJournal("Journal of Mobile Systems");
		bibtex.setYear("2024");
		bibtex.setMisc("isbn = {9780306406157}");
		bibtex.setAbstract("abstract");
		final Document document = new Document();
		document.setFileName("shelves.txt");
		document.setMd5hash("7dfb69d1572efada23fe227e29a3696f");
		bibtex.getDocuments().add(document);
		// The hashes are computed after every field is set, since intrahash and interhash are
		// compared after parsing.
		bibtex.recalculateHashes();
		post.setResource(bibtex);

		final StringWriter writer = new StringWriter();
		new PostRenderer().serializeSingleItem(writer, post);
		final String xml = writer.toString();
		// The editor and private note are unset, and unset values must be left out of the XML
		// rather than written as empty attributes.
		assertFalse(xml.contains("editor=") || xml.contains("privnote="));
		final PostRenderer renderer = new PostRenderer();
		// startSingleItem reads up to the post, and next() returns it.
		renderer.startSingleItem(new StringReader(xml));
		final Post<? extends Resource> parsed = renderer.next();
		assertEquals("alice", parsed.getUser().getName());
		assertEquals(post.getGroups(), parsed.getGroups());
		assertEquals(post.getTags(), parsed.getTags());
		assertEquals(post.getDescription(), parsed.getDescription());
		assertEquals(post.getDate(), parsed.getDate());
		assertEquals(post.getChangeDate(), parsed.getChangeDate());
		final BibTex parsedBibtex = (BibTex) parsed.getResource();
		assertEquals(bibtex.getIntraHash(), parsedBibtex.getIntraHash());
		assertEquals(bibtex.getInterHash(), parsedBibtex.getInterHash());
		assertEquals("Lindqvist, Astrid and Berg, Tomas", PersonNameUtils.serializePersonNames(parsedBibtex.getAuthor()));
		assertTrue(parsedBibtex.getEditor().isEmpty());
		assertEquals(bibtex.getMisc(), parsedBibtex.getMisc());
		assertEquals(bibtex.getAbstract(), parsedBibtex.getAbstract());
		assertEquals(null, parsedBibtex.getPrivnote());
		// Recomputing the parsed post's intrahash must give the same value, which fails if any
		// hashed field changed in the round trip.
		parsedBibtex.recalculateHashes();
		assertEquals(bibtex.getIntraHash(), parsedBibtex.getIntraHash());
		assertEquals("7dfb69d1572efada23fe227e29a3696f", parsedBibtex.getDocuments().get(0).getMd5hash());

		final SynchronizationPost syncPost = new SynchronizationPost();
		syncPost.setIntraHash(bibtex.getIntraHash());
		syncPost.setCreateDate(new Date(1000));
		syncPost.setChangeDate(new Date(2000));
		final StringWriter syncWriter = new StringWriter();
		new SynchronizationPostRenderer().serializeList(syncWriter, Collections.singletonList(syncPost));
		final SynchronizationPostRenderer syncRenderer = new SynchronizationPostRenderer();
		syncRenderer.startList(new StringReader(syncWriter.toString()));
		assertTrue(syncRenderer.hasNext());
		final SynchronizationPost parsedSyncPost = syncRenderer.next();
		assertEquals(syncPost.getIntraHash(), parsedSyncPost.getIntraHash());
		assertEquals(syncPost.getCreateDate(), parsedSyncPost.getCreateDate());
		assertEquals(syncPost.getChangeDate(), parsedSyncPost.getChangeDate());
		// After the one written sync post, hasNext must be false.
		assertFalse(syncRenderer.hasNext());

		// the service's plan: an action, and the post to download
		final SynchronizationPostRenderer planRenderer = new SynchronizationPostRenderer();
		// The plan puts the serialized post, cut from the first "<post" up to the closing root
		// tag, inside a DOWNLOAD syncPost; the second syncPost, with OK, has no post.
		planRenderer.startList(new StringReader("<nordania><syncPosts><syncPost hash=\"h\" action=\"DOWNLOAD\">"
				+ xml.substring(xml.indexOf("<post"), xml.lastIndexOf("</nordania>")) + "</syncPost><syncPost hash=\"g\" action=\"OK\"/></syncPosts></nordania>"));
		assertTrue(planRenderer.hasNext());
		final SynchronizationPost download = planRenderer.next();
		assertEquals(SynchronizationAction.DOWNLOAD, download.getAction());
		assertEquals(bibtex.getTitle(), download.getPost().getResource().getTitle());
		assertTrue(planRenderer.hasNext());
		// The OK entry is read as a second element, after the embedded post was read as part of
		// the first.
		assertEquals(SynchronizationAction.OK, planRenderer.next().getAction());
		assertFalse(planRenderer.hasNext());
	}

	/** Tags with their counts, and the user with its groups, as the service sends them; a missing tag is an error. */
	@Test
	public void tagsAndUser() throws Exception {
		final TagRenderer tags = new TagRenderer();
		// One tag is self-closing and one has an end tag, with a newline between them; both forms
		// must parse.
		tags.startList(new StringReader("<nordania><tags><tag name=\"web\" usercount=\"2\" globalcount=\"3\"/>\n<tag name=\"sync\" usercount=\"1\" globalcount=\"1\"></tag></tags></nordania>"));
		assertTrue(tags.hasNext());
		final Tag web = tags.next();
		assertEquals("web", web.getName());
		// usercount and globalcount are read as ints from their attributes.
		assertEquals(2, web.getUsercount());
		assertEquals(3, web.getGlobalcount());
		assertTrue(tags.hasNext());
		assertEquals("sync", tags.next().getName());
		assertFalse(tags.hasNext());

		final UserRenderer user = new UserRenderer();
		user.startSingleItem(new StringReader("<nordania><user name=\"alice\"><group name=\"public\"/><group name=\"private\"/></user></nordania>"));
		final User alice = user.next();
		assertEquals("alice", alice.getName());
		// The groups come back in document order and are compared with Group's equals.
		assertEquals(Arrays.asList(new Group("public"), new Group("private")), alice.getGroups());

		// a response without the awaited tag ends in an error, on a thread that a fault would keep spinning
		final Future<Object> missing = Executors.newSingleThreadExecutor().submit(() -> {
			// The response holds an error element instead of tags, so startList cannot find the
			// list it waits for.
			new TagRenderer().startList(new StringReader("<nordania><error>unknown user</error></nordania>"));
			return null;
		});
		try {
			// get waits at most 10 seconds; a timeout escapes as an error, a normal return reaches
			// fail(), and a thrown exception arrives wrapped in ExecutionException.
			missing.get(10, TimeUnit.SECONDS);
			fail();
		} catch (final ExecutionException e) {
			assertTrue(e.getCause() instanceof XmlPullParserException);
		}
	}
}
