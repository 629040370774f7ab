/*
 * Defines the string constants that name the columns of the local database's post, tag, document
 * and tag or group pairing tables, plus default sort clauses and the integer codes kept in the
 * content type column. The nested column interfaces extend one another, so bookmark and
 * publication columns also carry the shared resource columns, and post and resource columns also
 * inherit the _id and _count names from BaseColumns. The converters read and write rows by these
 * names, so changing a value changes which column every query and insert uses.
 */
package org.nordania.android.providers.database;

import android.provider.BaseColumns;

/**
 * Column names, sort orders and content types of the local post database.
 */
public interface Database {

  /**
   * Sort suffixes start with a space so they can be appended straight to a column name, e.g.
   * TagColumns.TAG_USER_COUNT + DESCENDING gives "user_count DESC".
   */
  public static final String ASCENDING = " ASC";
  
  public static final String DESCENDING = " DESC";
  
  /**
   * TITLE comes from ResourceColumns through inheritance, so this resolves to "title ASC".
   */
  public static final String BOOKMARKS_DEFAULT_SORT_ORDER = BookmarkColumns.TITLE + " ASC";
  
  /**
   * Publications sort by the cleaned title column, giving "cleaned_title ASC", not by the plain
   * title.
   */
  public static final String PUBLICATIONS_DEFAULT_SORT_ORDER = PublicationColumns.CLEANED_TITLE + " ASC";

  /**
   * Tags with the highest user count come first.
   */
  public static final String TAGS_DEFAULT_SORT_ORDER = TagColumns.TAG_USER_COUNT + DESCENDING;
  
  /**
   * These codes are stored in the content type column and convertPost switches on them, so they
   * must stay distinct and unchanged for rows already stored.
   */
  public static final int BOOKMARK_CONTENT_TYPE = 1;
  
  public static final int PUBLICATION_CONTENT_TYPE = 2;
  
  /**
   * The columns for a post.
   */
  public interface PostColumns extends BaseColumns {
    public static final String USER = "user";

    public static final String TAGS = "tags";

    public static final String DESCRIPTION = "description";

    /**
     * Both date columns hold epoch milliseconds from Date.getTime() and are read back with new
     * Date(long).
     */
    public static final String CHANGEDATE = "changeDate";

    public static final String POSTINGDATE = "postingDate";

    /**
     * Holds a single group name, because only the first group of a post is written.
     */
    public static final String GROUPS = "groups";
    
    /**
     * The reader treats only the value 1 as picked.
     */
    public static final String CLIPBOARD = "clipboard";
  }

  /**
   * The resource columns. These columns are valid for bookmarks and publications.
   */
  public interface ResourceColumns extends BaseColumns {
    /**
     * Tells bookmark rows from publication rows; its values are BOOKMARK_CONTENT_TYPE or
     * PUBLICATION_CONTENT_TYPE.
     */
    public static final String CONTENT_TYPE = "content_type";
    public static final String TITLE = "title";
    public static final String INTERHASH = "interhash";
    public static final String INTRAHASH = "intrahash";
  }
  
  /**
   * The bookmark columns.
   */
  public interface BookmarkColumns extends ResourceColumns {
    public static final String URL = "url";
  }
  
  
  /**
   * The columns for a publication.
   */
  public interface PublicationColumns extends ResourceColumns {
    public static final String SORTED_AUTHORS_EDITORS = "sortAuthors";
    public static final String CLEANED_TITLE = "cleaned_title";
    public static final String CLEANED_YEAR = "cleaned_year";
    
    /**
     * Same name as BookmarkColumns.URL, so both resource kinds share one url column.
     */
    public static final String URL = "url";
    
    /**
     * bibtex columns
     */
    public static final String BIBTEX_KEY = "bibtexkey";
    public static final String KEY = "bkey";
    public static final String ENTRYTYPE = "entrytype";
    public static final String MISC = "misc";
    public static final String YEAR = "year";
    public static final String ABSTRACT = "bibtexabstract";
    
    public static final String ANNOTE = "annote";
    /**
     * Author and editor each hold a serialized list of person names that is parsed back when read.
     */
    public static final String AUTHOR = "author";
    public static final String ORGANIZATION = "organization";
    public static final String BOOKTITLE = "booktitle";
    public static final String ADDRESS = "address";
    public static final String CHAPTER = "chapter";
    public static final String CROSSREF = "crossref";
    public static final String EDITION = "edition";
    public static final String PUBLISHER = "publisher";
    public static final String EDITOR = "editor";
    public static final String HOWPUBLISHED = "howpublished";
    public static final String INSTITUTION = "institution";
    public static final String JOURNAL = "journal";
    public static final String NOTE = "note";
    public static final String PAGES = "pages";
    public static final String VOLUME = "volume";
    public static final String SCHOOL = "school";
    public static final String SERIES = "series";
    public static final String NUMBER = "number";
    public static final String DAY = "day";
    public static final String MONTH = "month";
    public static final String TYPE = "type";
    public static final String PRIVNOTE = "privnote";
  }
  
  /**
   * Does not extend BaseColumns, so no _id name is defined for tags.
   */
  public interface TagColumns {

    public static final String TAG_NAME = "tag_name";
    public static final String TAG_USER_COUNT = "user_count";
    public static final String TAG_NAME_LOWER = "tag_lower";
    
  }
  
  /**
   * The posts to tags relation.
   */
  public interface TasColumns {
    /**
     * Pairs a tag name and its lower-case form with posts_id, using the same column names as
     * TagColumns.
     */
    public static final String TAG_NAME = "tag_name";
    public static final String TAG_LOWER = "tag_lower";
    public static final String POSTS_ID = "posts_id";

  }
  
  /**
   * Pairs a group_name with a posts_id, the same post key name as the tag pairing columns.
   */
  public interface GasColumns {
    public static final String GROUP_NAME = "group_name";
    public static final String POSTS_ID = "posts_id";
  }
  
  /**
   * Documents carry the intrahash of the resource they belong to; content_hash maps to the
   * Document md5hash property.
   */
  public interface DocumentColumns {
    public static final String FILE_NAME = "filename";
    public static final String CONTENT_HASH = "content_hash";
    public static final String INTRAHASH = "intrahash";
  }
}
