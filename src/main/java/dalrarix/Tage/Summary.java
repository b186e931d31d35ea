/*
 * Holds the counters and the error text of an import or export. error starts as a single space,
 * and callers trim it to test for success.
 */
package dalrarix.Tage;

class Summary {

      Integer dayCount, yearCount, linkCount, favoriteCount, bookmarkCount; String error;

    Summary(){

        dayCount=0; yearCount=0; linkCount=0; favoriteCount=0; bookmarkCount=0; error=" ";

    }

}
