/*
 * Shared constant values with no behaviour. They cover screen mode codes, publisher name strings
 * with numeric shell ids, toast message codes, history and storage settings, and a three-argument
 * format string. There are also timing and font-size values, and byte codes for base loading,
 * dialog results, registration and list actions.
 */
package com.evrivo.collins.english_russian.gem;

public final class HardcodedConstants {
    public final static int MODE_MAIN = 0;
    public final static int MODE_HISTORY = 1;
    public final static int MODE_ABOUT = 2;
    public final static int MODE_TRANSLATION = 4;

    /**
     * Name strings are kept exactly as spelled, including spaces, hyphens and underscores. The
     * SHELL_ID_ block below lists the same publishers in the same order.
     */
    public final static String EVRIVO = "EvriVo";
    public final static String COLLINS = "Collins";
    public final static String OXFORD = "Oxford";
    public final static String HARRAP = "Harrap";
    public final static String PONS = "PONS";
    public final static String MERRIAM = "Merriam-Webster";
    public final static String DUDEN = "Duden";
    public final static String VOX = "VOX";
    public final static String AKADEMIAI_KIADO = "AKADEMIAI KIADO";
    public final static String ENCICLOPEDIA_CATALANA = "Enciclopedia_Catalana";
    public final static String MONDADORI = "Mondadori";
    public final static String SLOVARI_XXI_VEKA = "Slovari_XXI_veka";
    public final static String BERLITZ = "Berlitz";
    public final static String LANGENSCHEIDT = "Langenscheidt";
    public final static String VAN_DALE = "Van Dale";

    public final static int SHELL_ID_EVRIVO = 3733 ;
    public final static int SHELL_ID_COLLINS = 5959 ;
    public final static int SHELL_ID_OXFORD = 4357 ;
    public final static int SHELL_ID_HARRAP = 4360 ;
    public final static int SHELL_ID_PONS = 4358 ;
    public final static int SHELL_ID_MERRIAM = 4356 ;
    public final static int SHELL_ID_DUDEN = 4355 ;
    public final static int SHELL_ID_VOX = 4359 ;
    public final static int SHELL_ID_AKADEMIAI_KIADO = 4771 ;
    public final static int SHELL_ID_CATALANA = 5781 ;
    public final static int SHELL_ID_MONDADORI = 5780 ;
    public final static int SHELL_ID_XXI = 5779 ;
    public final static int SHELL_ID_BERLITZ = 4894;
    public final static int SHELL_ID_LANGENSCHEIDT = 4895;
    public final static int SHELL_ID_VAN_DALE = 4830;

    /**
     * Toast codes run from 0 to 9 without gaps.
     */
    public static final int TOAST_CLEAR_HISTORY = 0;
    public static final int TOAST_CHANGE_DIRECTION = 1;
    public static final int TOAST_REGISTER_COMPLETED = 2;
    public static final int TOAST_MEMMORY_LOW = 3;

    public static final int TOAST_CARD_UPDATE = 4;
    public static final int TOAST_CARD_DELETE = 5;
    public static final int TOAST_CARD_ADD = 6;
    
    public static final int TOAST_TAG_ADD = 7;
    public static final int TOAST_TAG_DELETE = 8;
    
    public static final int TOAST_LOW = 9;

    /**
     * When given to History(int), addWord trims the list to the 20 newest entries; a capacity of 0
     * would disable trimming.
     */
    public final static int HISTORY_CAPACITY = 20;
    /**
     * Storage choice codes run from 0 to 2.
     */
    public final static int USE_NOT_STORAGE = 0;
    public final static int USE_EXTERNAL_STORAGE = 1;
    public final static int USE_INTERNAL_STORAGE = 2;    
    
    /**
     * Three %s placeholders, filled in order with shell, base and lang by the values passed to
     * String.format.
     */
    public final static String goURL = "http://go.vendor.example/fcgid/go.fcg?shell=%s&base=%s&lang=%s";

    public final static String snPrefix = "A1";

    public static final long splashTime = 1000;
    public static final long maxWaitWithNoAnimationTime = 500;

    /**
     * Nine sizes make up three text sizes by three screen resolutions. Each size grows from low to
     * high resolution, for example large goes 11, 16, 22. At one resolution small < medium <
     * large, for example 9, 10, 11 at low.
     */
    public final static int fontSizeLargeLowres = 11;
    public final static int fontSizeLargeMidres = 16;
    public final static int fontSizeLargeHires = 22;
    public final static int fontSizeMediumLowres = 10;
    public final static int fontSizeMediumMidres = 14;
    public final static int fontSizeMediumHires = 20;
    public final static int fontSizeSmallLowres = 9;
    public final static int fontSizeSmallMidres = 12;
    public final static int fontSizeSmallHires = 18;

    /**
     * Byte codes for base loading and dialog states, ranging from 0 to 5.
     */
    public static final byte LOAD_BASE_ONLINE = 0;
    public static final byte LOAD_BASE_STOP = 1;
    public static final byte LOAD_BASE_ERROR = 2;
    public static final byte LOAD_BASE_CDCARD_NO = 3;
    public static final byte LOAD_BASE_FILE_ON_CDCARD_NO = 4;
    public static final byte FLASH_CARDS_NOT_INSTALL = 4;
    public static final byte INFO_DIALOG = 5;
    
    /**
     * Dialog return codes run downward: OK 3, CANCEL 2, ACTIVITY 1.
     */
    public static final byte RETURN_CODE_OK = 3;
    public static final byte RETURN_CODE_CANCEL = 2;
    public static final byte RETURN_CODE_ACTIVITY = 1;
    
    public static final byte REGISTER_WRONG = 1;
    public static final byte REGISTER_DIALOG = 0;
    
    public static final byte SPEAK_RESULT_LIST = 2;
    public static final byte LONG_PRESS_LIST = 3;
}
