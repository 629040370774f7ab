/*
 * Translates between rows of the local post database and model objects in both directions. For
 * reading, convertPost takes the cursor's first row, fills the post fields, then uses the content
 * type column to pick the bookmark or publication builder, both of which start with setupResource
 * for title and hashes; the synchronization and document converters instead walk every row after
 * the cursor's current position. For writing, contentValuesForPost gathers post fields and merges
 * in the resource values, which also set the content type code so that convertPost can later pick
 * the right builder. Every column name comes from Database.
 */
package org.nordania.android.providers.database.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.nordania.android.providers.database.Database;
import org.nordania.android.providers.database.Database.BookmarkColumns;
import org.nordania.android.providers.database.Database.DocumentColumns;
import org.nordania.android.providers.database.Database.PostColumns;
import org.nordania.android.providers.database.Database.PublicationColumns;
import org.nordania.android.providers.database.Database.ResourceColumns;
import org.nordania.android.providers.database.Database.TagColumns;
import org.nordania.android.utils.ModelUtils;
import org.nordania.common.exceptions.UnsupportedResourceTypeException;
import org.nordania.model.BibTex;
import org.nordania.model.Bookmark;
import org.nordania.model.Document;
import org.nordania.model.Group;
import org.nordania.model.Post;
import org.nordania.model.Resource;
import org.nordania.model.Tag;
import org.nordania.model.User;
import org.nordania.model.sync.SynchronizationPost;
import org.nordania.model.util.GroupUtils;
import org.nordania.model.util.PersonNameUtils;
import org.nordania.util.ValidationUtils;

/**
 * Contains useful methods for converting cursors to POJOs and POJOs to {@link ContentValues} instances.
 * 
 */
public final class DatabaseUtils {

  private DatabaseUtils() {
  }

  /**
   * Converts the first row of the cursor to a post.
   * @param cursor the cursor
   * @return the post or <code>null</code> if the cursor is empty
   */
  @SuppressWarnings("unchecked")
  public static <R extends Resource> Post<R> convertPost(final Cursor cursor) {
    // An empty cursor yields null rather than a failed read of a missing row.
    if (cursor.getCount() == 0) {
      return null;
    }
    // Jumps to row 0 whatever the earlier position, so only the first row is read even when the
    // cursor has more.
    cursor.moveToFirst();
    final Post<R> p = new Post<R>();
    // The cursor must contain every column read here, including all publication columns when the
    // row is a publication; getColumnIndex returns -1 for a column that is absent.
    p.setUser(new User(cursor.getString(cursor.getColumnIndex(PostColumns.USER))));
    // Only one group name is stored per row, so that single group is added to the post's group
    // set.
    p.getGroups().add(new Group(cursor.getString(cursor.getColumnIndex(PostColumns.GROUPS))));
    // Tags come from one text column and are split into tag objects, the reverse of
    // ModelUtils.convertTags used when writing.
    p.setTags(ModelUtils.convertToTags(cursor.getString(cursor.getColumnIndex(PostColumns.TAGS))));
    p.setDescription(cursor.getString(cursor.getColumnIndex(PostColumns.DESCRIPTION)));
    p.setDate(new Date(cursor.getLong(cursor.getColumnIndex(PostColumns.POSTINGDATE))));
    p.setChangeDate(new Date(cursor.getLong(cursor.getColumnIndex(PostColumns.CHANGEDATE))));
    // The content type code picks the builder: 1 gives a bookmark, 2 a publication, and any other
    // value throws UnsupportedResourceTypeException.
    final int type = cursor.getInt(cursor.getColumnIndex(ResourceColumns.CONTENT_TYPE));
    Resource resource;
    switch (type) {
      case Database.BOOKMARK_CONTENT_TYPE:
        resource = convertBookmark(cursor);
        break;
      case Database.PUBLICATION_CONTENT_TYPE:
        resource = convertPublication(cursor);
        break;
      default:
        throw new UnsupportedResourceTypeException("unsupported resource type " + type);
    }
    // Only 1 counts as picked; 0 or any other number gives false.
    p.setPicked(cursor.getInt(cursor.getColumnIndex(PostColumns.CLIPBOARD)) == 1);
    // The caller chooses R; nothing here checks that it matches the resource type built from the
    // content type code.
    p.setResource((R) resource);
    return p;
  }

  /**
   * Builds a publication from the current row: shared fields through setupResource, then each
   * publication column copied into the matching property.
   */
  private static BibTex convertPublication(final Cursor cursor) {
    final BibTex bibTex = new BibTex();
    setupResource(bibTex, cursor);
    
    // Author and editor strings are parsed back into person name lists, the reverse of
    // serializePersonNames in contentValuesForPublication.
    bibTex.setAuthor(PersonNameUtils.discoverPersonNamesIgnoreExceptions(cursor.getString(cursor.getColumnIndex(PublicationColumns.AUTHOR))));
    bibTex.setEditor(PersonNameUtils.discoverPersonNamesIgnoreExceptions(cursor.getString(cursor.getColumnIndex(PublicationColumns.EDITOR))));
 
    bibTex.setBibtexKey(cursor.getString(cursor.getColumnIndex(PublicationColumns.BIBTEX_KEY)));
    bibTex.setKey(cursor.getString(cursor.getColumnIndex(PublicationColumns.KEY)));
    bibTex.setMisc(cursor.getString(cursor.getColumnIndex(PublicationColumns.MISC)));
    bibTex.setAbstract(cursor.getString(cursor.getColumnIndex(PublicationColumns.ABSTRACT)));
    
    bibTex.setEntrytype(cursor.getString(cursor.getColumnIndex(PublicationColumns.ENTRYTYPE)));
    bibTex.setAddress(cursor.getString(cursor.getColumnIndex(PublicationColumns.ADDRESS)));
    bibTex.setAnnote(cursor.getString(cursor.getColumnIndex(PublicationColumns.ANNOTE)));
    bibTex.setBooktitle(cursor.getString(cursor.getColumnIndex(PublicationColumns.BOOKTITLE)));
    bibTex.setChapter(cursor.getString(cursor.getColumnIndex(PublicationColumns.CHAPTER)));
    bibTex.setCrossref(cursor.getString(cursor.getColumnIndex(PublicationColumns.CROSSREF)));
    bibTex.setEdition(cursor.getString(cursor.getColumnIndex(PublicationColumns.EDITION)));
    bibTex.setHowpublished(cursor.getString(cursor.getColumnIndex(PublicationColumns.HOWPUBLISHED)));
    bibTex.setInstitution(cursor.getString(cursor.getColumnIndex(PublicationColumns.INSTITUTION)));
    bibTex.setOrganization(cursor.getString(cursor.getColumnIndex(PublicationColumns.ORGANIZATION)));
    bibTex.setJournal(cursor.getString(cursor.getColumnIndex(PublicationColumns.JOURNAL)));
    bibTex.setNote(cursor.getString(cursor.getColumnIndex(PublicationColumns.NOTE)));
    bibTex.setNumber(cursor.getString(cursor.getColumnIndex(PublicationColumns.NUMBER)));
    bibTex.setPages(cursor.getString(cursor.getColumnIndex(PublicationColumns.PAGES)));
    bibTex.setPublisher(cursor.getString(cursor.getColumnIndex(PublicationColumns.PUBLISHER)));
    bibTex.setSchool(cursor.getString(cursor.getColumnIndex(PublicationColumns.SCHOOL)));
    bibTex.setSeries(cursor.getString(cursor.getColumnIndex(PublicationColumns.SERIES)));
    bibTex.setVolume(cursor.getString(cursor.getColumnIndex(PublicationColumns.VOLUME)));
    bibTex.setDay(cursor.getString(cursor.getColumnIndex(PublicationColumns.DAY)));
    bibTex.setMonth(cursor.getString(cursor.getColumnIndex(PublicationColumns.MONTH)));
    bibTex.setYear(cursor.getString(cursor.getColumnIndex(PublicationColumns.YEAR)));
    bibTex.setType(cursor.getString(cursor.getColumnIndex(PublicationColumns.TYPE)));
    bibTex.setUrl(cursor.getString(cursor.getColumnIndex(PublicationColumns.URL)));
    bibTex.setPrivnote(cursor.getString(cursor.getColumnIndex(PublicationColumns.PRIVNOTE)));

    return bibTex;
  }

  /**
   * Builds a bookmark from the shared resource fields plus the url column.
   */
  private static Bookmark convertBookmark(final Cursor cursor) {
    final Bookmark b = new Bookmark();
    setupResource(b, cursor);
    b.setUrl(cursor.getString(cursor.getColumnIndex(BookmarkColumns.URL)));
    return b;
  }

  /**
   * setup all resource fields
   * 
   * @param r
   * @param cursor
   */
  private static void setupResource(final Resource r, final Cursor cursor) {
    // Both builders call this first, so the type-specific code reads only its own columns.
    r.setIntraHash(cursor.getString(cursor.getColumnIndex(ResourceColumns.INTRAHASH)));
    r.setInterHash(cursor.getString(cursor.getColumnIndex(ResourceColumns.INTERHASH)));
    r.setTitle(cursor.getString(cursor.getColumnIndex(ResourceColumns.TITLE)));
  }
  

  /**
   * Create the corresponding ContentValues for a post.
   * @param post the post
   * @return the values for the database.
   */
  public static ContentValues contentValuesForPost(final Post<? extends Resource> post) {
    final ContentValues values = new ContentValues();
    values.put(PostColumns.USER, post.getUser().getName());
    final Set<Group> groups = post.getGroups();
    // A post with no groups gets the public group added to the set returned by getGroups, so the
    // iterator().next() that follows has an element to take.
    if (!ValidationUtils.present(groups)) {
      Log.w(DatabaseUtils.class.getSimpleName(), "post without group " + post.getResource().getIntraHash());
      groups.add(GroupUtils.getPublicGroup());
    }
    // only the first group is stored
    values.put(PostColumns.GROUPS, groups.iterator().next().getName());
    // Tags are flattened into one string, which convertPost splits again with convertToTags.
    values.put(PostColumns.TAGS, ModelUtils.convertTags(post.getTags()));
    values.put(PostColumns.DESCRIPTION, post.getDescription());
    // Both dates are required, since getTime on a null date throws; they are stored as epoch
    // milliseconds.
    values.put(PostColumns.POSTINGDATE, post.getDate().getTime());
    values.put(PostColumns.CHANGEDATE, post.getChangeDate().getTime());
    // Merges the resource columns, including the content type code that convertPost later switches
    // on.
    values.putAll(contentValuesForResource(post.getResource()));
    return values;
  }

  /**
   * Create the corresponding ContentValues for a resource.
   * @param resource the resource
   * @return the values for the database.
   */
  private static ContentValues contentValuesForResource(final Resource resource) {
    final ContentValues values = new ContentValues();
    values.put(ResourceColumns.TITLE, resource.getTitle());
    values.put(ResourceColumns.INTERHASH, resource.getInterHash());
    values.put(ResourceColumns.INTRAHASH, resource.getIntraHash());
    // Only bookmarks and publications set a content type code; any other resource type gets just
    // title and hashes.
    if (resource instanceof Bookmark) {
      contentValuesForBookmark(values, (Bookmark)resource);
    } else if (resource instanceof BibTex) {
      contentValuesForPublication(values, (BibTex)resource);
    }
    return values;
  }

  private static void contentValuesForBookmark(final ContentValues values, final Bookmark bookmark) {
    values.put(ResourceColumns.CONTENT_TYPE, Database.BOOKMARK_CONTENT_TYPE);
    values.put(BookmarkColumns.URL, bookmark.getUrl());
  }

  private static void contentValuesForPublication(final ContentValues values, final BibTex bibTex) {
    values.put(ResourceColumns.CONTENT_TYPE, Database.PUBLICATION_CONTENT_TYPE);
    values.put(ResourceColumns.TITLE, bibTex.getTitle());
    
    values.put(PublicationColumns.BIBTEX_KEY, bibTex.getBibtexKey());
    values.put(PublicationColumns.KEY, bibTex.getKey());
    values.put(PublicationColumns.MISC, bibTex.getMisc());
    values.put(PublicationColumns.ABSTRACT, bibTex.getAbstract());
    
    values.put(PublicationColumns.ENTRYTYPE, bibTex.getEntrytype());
    values.put(PublicationColumns.ADDRESS, bibTex.getAddress());
    values.put(PublicationColumns.ANNOTE, bibTex.getAnnote());
    // Author and editor lists are each serialized to one string; convertPublication parses them
    // back.
    values.put(PublicationColumns.AUTHOR, PersonNameUtils.serializePersonNames(bibTex.getAuthor()));
    values.put(PublicationColumns.EDITOR, PersonNameUtils.serializePersonNames(bibTex.getEditor()));
    values.put(PublicationColumns.BOOKTITLE, bibTex.getBooktitle());
    values.put(PublicationColumns.CHAPTER, bibTex.getChapter());
    values.put(PublicationColumns.CROSSREF, bibTex.getCrossref());
    values.put(PublicationColumns.EDITION, bibTex.getEdition());
    values.put(PublicationColumns.HOWPUBLISHED, bibTex.getHowpublished());
    values.put(PublicationColumns.INSTITUTION, bibTex.getInstitution());
    values.put(PublicationColumns.ORGANIZATION, bibTex.getOrganization());
    values.put(PublicationColumns.JOURNAL, bibTex.getJournal());
    values.put(PublicationColumns.NOTE, bibTex.getNote());
    values.put(PublicationColumns.NUMBER, bibTex.getNumber());
    values.put(PublicationColumns.PAGES, bibTex.getPages());
    values.put(PublicationColumns.PUBLISHER, bibTex.getPublisher());
    values.put(PublicationColumns.SCHOOL, bibTex.getSchool());
    values.put(PublicationColumns.SERIES, bibTex.getSeries());
    values.put(PublicationColumns.VOLUME, bibTex.getVolume());
    values.put(PublicationColumns.DAY, bibTex.getDay());
    values.put(PublicationColumns.MONTH, bibTex.getMonth());
    values.put(PublicationColumns.YEAR, bibTex.getYear());
    values.put(PublicationColumns.TYPE, bibTex.getType());
    // Writes to the same url column that bookmarks use, since both interfaces name it "url".
    values.put(PublicationColumns.URL, bibTex.getUrl());
    values.put(PublicationColumns.PRIVNOTE, bibTex.getPrivnote());
  }

  /**
   * Convert a tag to ContentValues.
   * @param tag the tag
   * @return the ContentValues for the database
   */
  public static ContentValues contentValuesForTag(final Tag tag) {
    // Only the tag name and user count are written; the lower-case tag column is not set here.
    final ContentValues contentValues = new ContentValues(3);
    contentValues.put(TagColumns.TAG_NAME, tag.getName());
    contentValues.put(TagColumns.TAG_USER_COUNT, tag.getUsercount());
    return contentValues;
  }

  /**
   * Converts all remaining rows of the cursor to synchronization posts.
   * @param syncPostsCursor the cursor
   * @return the synchronization posts
   */
  public static List<SynchronizationPost> convertSyncPosts(final Cursor syncPostsCursor) {
    final List<SynchronizationPost> posts = new LinkedList<SynchronizationPost>();
    // moveToNext starts from the current position, so a fresh cursor positioned before its first
    // row yields every row, a cursor already moved yields only the rest, and an empty cursor gives
    // an empty list.
    while (syncPostsCursor.moveToNext()) {
      final SynchronizationPost sp = new SynchronizationPost();
      // Only the intrahash and the two dates are copied, so the cursor needs just these three
      // columns.
      sp.setIntraHash(syncPostsCursor.getString(syncPostsCursor.getColumnIndex(ResourceColumns.INTRAHASH)));
      sp.setCreateDate(new Date(syncPostsCursor.getLong(syncPostsCursor.getColumnIndex(PostColumns.POSTINGDATE))));
      sp.setChangeDate(new Date(syncPostsCursor.getLong(syncPostsCursor.getColumnIndex(PostColumns.CHANGEDATE))));
      
      posts.add(sp);
    }
    return posts;
  }

  /**
   * Like convertSyncPosts, reads the rows remaining after the current position and makes one
   * document from each, with its file name and content hash.
   */
  public static List<Document> convertDocuments(Cursor documentsCursor) {
    final List<Document> documents = new LinkedList<Document>();
    while (documentsCursor.moveToNext()) {
      final Document document = new Document();
      document.setFileName(documentsCursor.getString(documentsCursor.getColumnIndex(DocumentColumns.FILE_NAME)));
      document.setMd5hash(documentsCursor.getString(documentsCursor.getColumnIndex(DocumentColumns.CONTENT_HASH)));
      documents.add(document);
    }
    return documents;
  }

  /**
   * Writes the two columns that convertDocuments reads; the intrahash column is not set here.
   */
  public static ContentValues convertValuesForDocument(Document document) {
    final ContentValues contentValues = new ContentValues();
    contentValues.put(DocumentColumns.CONTENT_HASH, document.getMd5hash());
    contentValues.put(DocumentColumns.FILE_NAME, document.getFileName());
    return contentValues;
  }
}
