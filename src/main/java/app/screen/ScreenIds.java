/*
 * Holds static lookup tables of screen codes and tab view ids: several String arrays of page
 * codes, two int arrays of tab ids and a map from page code to an index. The arrays share one
 * ordered sequence of codes. userPageCodes and userTopPageCodes start with an extra
 * USER_TOP_SCREEN entry, and storePageCodes starts with STORE_TOP_SCREEN, which shifts every later
 * position by one. No method is declared; callers read the public fields directly.
 */
package app.screen;

import java.util.HashMap;

import jp.co.kintetsudept.app.kintetsudept.R;

public class ScreenIds {
    /**
     * The sequence lists "2-1" at positions 3 and 7, so it holds 38 entries but only 37 distinct
     * codes.
     */
    public static final String[] mainPageCodes = {
            "1-1","1-2","1-3",
            "2-1","2-A","2-B","2-2","2-1",
            "3-A","3-B","3-2","3-3","3-6","8-1","3-4","3-5","8-1-2","3-7",
            "4-1", "4-2",
            "5-1",
            "6-2",
            "7-1","7-2",
            "6-1","6-5","6-4","6-3",
            "9-1",
            "8-3", "8-4",
            "9-2", "9-3", "9-3-1", "9-4", "9-5", "9-6",
            "10-1"};
    /**
     * Same codes in the same order as mainPageCodes.
     */
    public static final String[] mainPageCodesAlt = {
            "1-1","1-2","1-3",
            "2-1","2-A","2-B","2-2","2-1",
            "3-A","3-B","3-2","3-3","3-6","8-1","3-4","3-5","8-1-2","3-7",
            "4-1","4-2",
            "5-1",
            "6-2",
            "7-1","7-2",
            "6-1","6-5","6-4","6-3",
            "9-1",
            "8-3", "8-4",
            "9-2", "9-3", "9-3-1", "9-4", "9-5", "9-6",
            "10-1"};

    /**
     * USER_TOP_SCREEN takes position 0, so each following code sits one place later than in
     * mainPageCodes; for example, "1-1" is at 1 instead of 0.
     */
    public static final String[] userPageCodes = {
            "USER_TOP_SCREEN",
            "1-1","1-2","1-3",
            "2-1","2-A","2-B","2-2","2-1",
            "3-A","3-B","3-2","3-3","3-6","8-1","3-4","3-5","8-1-2","3-7",
            "4-1","4-2",
            "5-1",
            "6-2",
            "7-1","7-2",
            "6-1","6-5","6-4","6-3",
            "9-1",
            "8-3", "8-4",
            "9-2", "9-3", "9-3-1", "9-4", "9-5", "9-6",
            "10-1"};
    /**
     * Same contents and order as userPageCodes.
     */
    public static final String[] userTopPageCodes = {
            "USER_TOP_SCREEN",
            "1-1","1-2","1-3",
            "2-1","2-A","2-B","2-2","2-1",
            "3-A","3-B","3-2","3-3","3-6","8-1","3-4","3-5","8-1-2","3-7",
            "4-1","4-2",
            "5-1",
            "6-2",
            "7-1","7-2",
            "6-1","6-5","6-4","6-3",
            "9-1",
            "8-3", "8-4",
            "9-2", "9-3", "9-3-1", "9-4", "9-5", "9-6",
            "10-1"};

    /**
     * Built like userPageCodes, but position 0 holds STORE_TOP_SCREEN.
     */
    public static final String[] storePageCodes = {
            "STORE_TOP_SCREEN",
            "1-1","1-2","1-3",
            "2-1","2-A","2-B","2-2","2-1",
            "3-A","3-B","3-2","3-3","3-6","8-1","3-4","3-5","8-1-2","3-7",
            "4-1","4-2",
            "5-1",
            "6-2",
            "7-1","7-2",
            "6-1","6-5","6-4","6-3",
            "9-1",
            "8-3", "8-4",
            "9-2", "9-3", "9-3-1", "9-4", "9-5", "9-6",
            "10-1"};

    /**
     * Same codes in the same order as mainPageCodes, with no leading top-screen entry.
     */
    public static final String[] guestPageCodes = {
            "1-1","1-2","1-3",
            "2-1","2-A","2-B","2-2","2-1",
            "3-A","3-B","3-2","3-3","3-6","8-1","3-4","3-5","8-1-2","3-7",
            "4-1","4-2",
            "5-1",
            "6-2",
            "7-1","7-2",
            "6-1","6-5","6-4","6-3",
            "9-1",
            "8-3", "8-4",
            "9-2", "9-3", "9-3-1", "9-4", "9-5", "9-6",
            "10-1"};

    /**
     * Same codes in the same order as mainPageCodes.
     */
    public static final String[] ticketPageCodes = {
            "1-1","1-2","1-3",
            "2-1","2-A","2-B","2-2","2-1",
            "3-A","3-B","3-2","3-3","3-6","8-1","3-4","3-5","8-1-2","3-7",
            "4-1","4-2",
            "5-1",
            "6-2",
            "7-1","7-2",
            "6-1","6-5","6-4","6-3",
            "9-1",
            "8-3", "8-4",
            "9-2", "9-3", "9-3-1", "9-4", "9-5", "9-6",
            "10-1"};

    /**
     * Five tab view ids; tabIds below lists the same ids in the same order.
     */
    public static final int[] tabViewIds = {R.id.home, R.id.cards, R.id.coupons, R.id.store, R.id.netShop};

    /**
     * Same codes in the same order as mainPageCodes.
     */
    public static final String[] allPageCodes = {
            "1-1","1-2","1-3",
            "2-1","2-A","2-B","2-2","2-1",
            "3-A","3-B","3-2","3-3","3-6","8-1","3-4","3-5","8-1-2","3-7",
            "4-1","4-2",
            "5-1",
            "6-2",
            "7-1","7-2",
            "6-1","6-5","6-4","6-3",
            "9-1",
            "8-3", "8-4",
            "9-2", "9-3", "9-3-1", "9-4", "9-5", "9-6",
            "10-1"};

    public static final int[] tabIds = {R.id.home, R.id.cards, R.id.coupons, R.id.store, R.id.netShop};

    //画面コードからインデックス値を返す
    public static final HashMap<String,Integer> pageCodeIndex = new HashMap<String,Integer>(){
        {
            // Filled in an instance initializer of an anonymous HashMap subclass, and every code
            // maps to 0. A code not listed here, such as USER_TOP_SCREEN, makes get return null.
            put("1-1",0);
            put("1-2",0);
            put("1-3",0);

            put("2-1",0);
            put("2-A",0);
            put("2-B",0);
            put("2-2",0);
            // This second put of "2-1" replaces the earlier entry with the same value, so the map
            // ends with 37 keys.
            put("2-1",0);

            put("3-A",0);
            put("3-B",0);
            put("3-2", 0);
            put("3-3",0);
            put("3-6",0);
            put("8-1",0);
            put("3-4",0);
            put("3-5",0);
            put("8-1-2",0);
            put("3-7",0);

            put("4-1",0);
            put("4-2",0);

            put("5-1",0);

            put("6-2",0);

            put("7-1",0);
            put("7-2",0);

            put("6-1",0);
            put("6-5",0);
            put("6-4",0);
            put("6-3",0);

            put("9-1",0);

            put("8-3",0);
            put("8-4",0);

            put("9-2",0);
            put("9-3",0);
            put("9-3-1",0);
            put("9-4",0);
            put("9-5",0);
            put("9-6",0);

            put("10-1",0);
        }
    };
}
