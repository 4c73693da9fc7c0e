/*
 * Reads single categories from the content provider and splits the two string forms of a
 * category's place in the tree. A breadcrumb path uses " > " between names, and ancestry uses "/"
 * between numeric ids.
 */
package fr.drasaria.android.prixing.model;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import fr.drasaria.android.prixing.database.CursorUtils;
import fr.drasaria.android.prixing.provider.PrixingContract;

public class Category extends BaseModel {
   public static final long CHAIN_BIO = 201395L;
   public static final long CHAIN_HARD_DISCOUNT = 201396L;
   public static final long CHAIN_HYPERMARCHE = 201389L;
   public static final long CHAIN_PROXIMITE = 201391L;
   public static final long CHAIN_SUPERMARCHE = 201390L;
   private static final String ANCESTRY_SEPARATOR = "/";
   private static final String PATH_SEPARATOR = " > ";

   /**
    * Projection and column index for the category query into the content provider
    *
    */
   public interface Query {
      /**
       * The index constants below must match this column order.
       */
      String[] PROJECTION = new String[] { "_id", //0
            "name", //1
            "url_img", //2
            "is_leaf", //3
            "rank", //4
            "path", //5
            "level", //6
            "ancestry" //7
      };
      int ID = 0;
      int NAME = 1;
      int ICON = 2;
      int IS_LEAF = 3;
      int RANK = 4;
      int PATH = 5;
      int LEVEL = 6;
      int ANCESTRY = 7;
      String ORDER = "absolute_rank ASC";
      /**
       * Keeps only level-2 rows and leaves out children of the two listed parent ids.
       */
      String SELECTION_LEVEL_2 = "parent_id <> 201388"
            + " AND parent_id <> 201427"
            + " AND level > 1 AND level < 3";
      /**
       * Takes one bind argument, the parent id.
       */
      String SELECTION_PARENT_ID_WITH_GENERIC_ITEMS = "parent_id=?" + " AND has_generic_items=1";
   }

   public long id;
   public String name;
   public String ancestry;

   /**
    * If no row matches, the returned Category keeps its defaults: id 0, which isValidId rejects,
    * and null name and ancestry.
    */
   public static Category find(long id, Context context) {
      Category category = new Category();
      Cursor cursor = context.getContentResolver().query(PrixingContract.Categories.buildCategoryUri(id), Query.PROJECTION, null, null, null);
      if (CursorUtils.moveToFirst(cursor)) {
         category.id = id;
         category.name = cursor.getString(Query.NAME);
         category.ancestry = cursor.getString(Query.ANCESTRY);
      }
      CursorUtils.closeQuietly(cursor);
      return category;
   }

   /**
    * "A > B > C" gives "A". A null or empty path gives null.
    */
   public static String extractFirstElementOfPath(String path) {
      if (path != null) {
         String[] breadcrumb = TextUtils.split(path, PATH_SEPARATOR);
         if (breadcrumb.length > 0) {
            return breadcrumb[0].trim();
            
         }
      }
      return null;
   }

   /**
    * For "10/20/30", pos 1 gives 20. A null ancestry, or a pos at or past the element count, gives
    * 0. A non-numeric element makes Long.valueOf throw.
    */
   public static long extractElementFromAncestry(String ancestry, int pos) {
      final long UNDEFINED = 0L;
      if (ancestry != null) {
         String[] path = TextUtils.split(ancestry, ANCESTRY_SEPARATOR);
         if (path.length > pos) {
            return Long.valueOf(path[pos]);
         }
      }
      return UNDEFINED;
   }

}
