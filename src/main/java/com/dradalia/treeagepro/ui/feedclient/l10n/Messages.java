/*
 * Localized UI labels: when the class loads, Eclipse NLS fills each public static String field
 * with the bundle entry whose key matches the field name.
 */
package com.dradalia.treeagepro.ui.feedclient.l10n;

import org.eclipse.osgi.util.NLS;

public final class Messages extends NLS {
  /**
   * Base name of the properties bundle to load; renaming a field also requires renaming its key
   * there.
   */
  private static final String BUNDLE_NAME = "com.dradalia.treeagepro.ui.feedclient.l10n.Messages"; //$NON-NLS-1$

  /**
   * Only static fields are used, so no instances are created.
   */
  private Messages() {}

  public static String FeedPrefsPage_AllTypes;

  public static String FeedPrefsPage_BroadcastTypes;

  public static String FeedPrefsPage_Feature;

  public static String FeedPrefsPage_Licensing;

  public static String FeedPrefsPage_MaxNumberOfStoredNews;

  public static String FeedPrefsPage_NewsFeed;

  public static String FeedPrefsPage_Other;

  public static String FeedPrefsPage_Training;

  public static String FeedPrefsPage_Updates;

  public static String NewsFeedView_Properties;

  public static String NewsFeedView_Update;

  public static String NewsFeedView_Help;

  static {
    // initialize resource bundle
    NLS.initializeMessages(BUNDLE_NAME, Messages.class);
  }

}
